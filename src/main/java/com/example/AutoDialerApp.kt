/*
 * Holds process-wide objects that live as long as the app: a coroutine scope, the database, a
 * preferences wrapper and a repository built from both. The database, preferences and repository
 * are created lazily on first access, so nothing is opened until a caller reads them. Reading the
 * repository first creates the database and preferences it depends on. Startup in onCreate
 * installs a logging crash handler and registers the notification channel that the foreground
 * dialer notification posts to.
 */
package com.example

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.util.Log
import com.example.data.local.AgentPreferences
import com.example.data.local.AppDatabase
import com.example.data.repository.DialerRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AutoDialerApp : Application() {
    // Application-wide CoroutineScope for background work
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Lazy initialize Database
    val database by lazy { AppDatabase.getDatabase(this, applicationScope) }
    
    // Lazy initialize SharedPreferences wrapper
    val agentPreferences by lazy { AgentPreferences(this) }

    // Lazy initialize Repository
    val repository by lazy { 
        DialerRepository(
            contactDao = database.contactDao(),
            callLogDao = database.callLogDao(),
            smsTemplateDao = database.smsTemplateDao(),
            agentPreferences = agentPreferences
        )
    }

    override fun onCreate() {
        super.onCreate()
        
        // Log uncaught exceptions, then pass them on to the previously installed handler
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The earlier handler is captured before being replaced, so the chain continues after
        // logging; if none was installed, the exception is only logged.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("AutoDialerApp", "Uncaught exception on thread ${thread.name}", throwable)
            defaultExceptionHandler?.uncaughtException(thread, throwable)
        }

        // Initialize pre-defined notification channel for the auto dialer foreground service
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        // Notification channels exist only from API 26; on older versions notifications need no
        // channel, so nothing is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Auto Dialer Active Service"
            val descriptionText = "Foreground service notification for active auto dialing queue and status"
            // IMPORTANCE_LOW shows the ongoing notification without sound.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_AUTO_DIALER_ID, name, importance).apply {
                description = descriptionText
                setShowBadge(true)
            }
            val notificationManager: NotificationManager? =
                getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * Any notification posted to this channel must use this exact id string.
         */
        const val CHANNEL_AUTO_DIALER_ID = "channel_auto_dialer_service"
        const val NOTIFICATION_SERVICE_ID = 1001
    }
}
