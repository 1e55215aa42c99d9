package com.example

import android.Manifest
import android.os.Binder
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telephony.ISms
import com.example.data.local.AppDatabase
import com.example.service.AutoDialerService
import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * Robolectric keeps static state between tests: this rule starts each test with no database
 * instance, an idle service state and the phone permissions granted. Give it order 0, so it runs
 * before a compose rule launches the activity.
 */
class AppStateRule : ExternalResource() {
    val app: AutoDialerApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        val instance = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as AppDatabase?)?.close()
        instance.set(null, null)
        mapOf("_isRunning" to false, "_isPaused" to false, "_currentContact" to null,
            "_countdownRemaining" to 0, "_pendingTagContact" to null, "_lastCallDuration" to 0L,
            "_demoLimitReached" to false).forEach { (name, value) -> serviceFlow(name).value = value }
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        // A phone that can text: SmsManager asks the telephony service before it divides a message.
        val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            if (method.name == "asBinder") Binder() else ReflectionHelpers.defaultValueForType(method.returnType.name)
        }
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms as ISms)
    }

    /** One of AutoDialerService's shared state flows, by its private name, such as "_pendingTagContact". */
    @Suppress("UNCHECKED_CAST")
    fun serviceFlow(name: String): MutableStateFlow<Any?> =
        AutoDialerService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableStateFlow<Any?>

    /** The activity's own view model, the one its screens call. */
    fun viewModel(activity: ComponentActivity): MainViewModel = ViewModelProvider(activity)[MainViewModel::class.java]

    /**
     * Advances the paused main looper's clock a fifth of a second at a time, letting Room's and
     * OkHttp's own threads run in between, until the condition holds.
     */
    fun await(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }
}
