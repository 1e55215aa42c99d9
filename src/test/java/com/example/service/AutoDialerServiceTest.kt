/*
 * Drives AutoDialerService end to end under Robolectric. Each test logs in through MainViewModel,
 * creates a list, starts the service with ACTION_START and then steers it with further intents on
 * the same instance. Dials are seen as ACTION_CALL activities started on the application. A call
 * ending is simulated by moving the shadow TelephonyManager from off-hook to idle. Results are
 * read back from Room, the service's static state flows, the shadow SmsManager and a MockWebServer
 * acting as the webhook.
 */
package com.example.service

import android.content.Intent
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import com.example.AppStateRule
import com.example.data.model.CallActivityLog
import com.example.data.model.CallTags
import com.example.data.model.Contact
import com.example.data.model.ContactStatus
import com.example.data.model.SmsTemplate
import com.example.ui.viewmodel.MainViewModel
import com.example.util.ParsedContact
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AutoDialerServiceTest {
    /**
     * No compose rule runs here, so the rule needs no order.
     */
    @get:Rule val state = AppStateRule()
    private val server = MockWebServer()
    private lateinit var service: ServiceController<AutoDialerService>
    /**
     * Set by startOn. The contacts getter reads this list.
     */
    private var listId = 0L

    private val app get() = state.app
    /**
     * Each access queries the database again, so a value read before an await can be out of date
     * after it.
     */
    private val contacts get() = runBlocking { app.database.contactDao().getContactsForListSync(listId) }
    private val logs get() = runBlocking { app.repository.allLogs.first() }

    /**
     * The session from authenticateAgent and updateAgent must exist before the service starts, so
     * that logs carry the agent name and posts reach the mock server. Contacts are named C0, C1
     * and so on by position.
     */
    private fun startOn(vararg numbers: String) {
        val viewModel = MainViewModel(app.repository, app.agentPreferences)
        viewModel.authenticateAgent("tester", "secret", "+15550100", app)
        viewModel.updateAgent("Tess", "+15550100", server.url("/hook").toString())
        listId = runBlocking {
            app.repository.createContactList("Leads", numbers.mapIndexed { i, n -> ParsedContact("C$i", n) })
        }
        // Waits for the three seeded SMS templates, because the texts checked below come from
        // them.
        state.await { runBlocking { app.database.smsTemplateDao().getTemplateCount() } == 3 }
        // create() and then startCommand(0, 1) deliver the START intent once. Later commands go to
        // the same service through send with startId 2.
        service = Robolectric.buildService(AutoDialerService::class.java,
            Intent(AutoDialerService.ACTION_START).putExtra(AutoDialerService.EXTRA_LIST_ID, listId)).create().startCommand(0, 1)
    }

    private fun send(action: String, tag: String? = null) {
        // Calls onStartCommand directly on the running instance. A null tag puts a null extra.
        service.get().onStartCommand(Intent(action).putExtra(AutoDialerService.EXTRA_TAG, tag), 0, 2)
    }

    private fun awaitDial(number: String) = state.await {
        // nextStartedActivity pops one recorded activity per call, so every check consumes one
        // dial. The plus in the number is expected percent-encoded as %2B in the tel: URI.
        shadowOf(app).nextStartedActivity?.let { it.action == Intent.ACTION_CALL && it.data.toString() == "tel:${number.replace("+", "%2B")}" } == true
    }

    private fun endCall() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Going off-hook and then idle is treated as the end of a call, after which the contact
        // waits in pendingTagContact for a tag.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        state.await { AutoDialerService.pendingTagContact.value != null }
    }

    @After
    fun tearDown() {
        if (::service.isInitialized) service.destroy()
        server.shutdown()
    }

    @Test
    fun taggedCallIsStoredTextedPostedAndTheNextNumberDialed() {
        // One 204 reply is queued for each tagged call's post.
        repeat(2) { server.enqueue(MockResponse().setResponseCode(204)) }
        startOn("+15550101", "+15550102")
        awaitDial("+15550101")
        endCall()
        // The tag arrives after the call has ended, while the contact is pending.
        send(AutoDialerService.ACTION_RECORD_TAG, CallTags.INTERESTED)
        // The call is counted once the log is stored and posted.
        state.await { app.agentPreferences.getDemoCallCount() == 1 }

        val first = contacts[0]
        assertEquals(ContactStatus.COMPLETED to CallTags.INTERESTED, first.status to first.tag)
        assertTrue(first.callDurationSeconds >= 1)
        // The Interested template wins over the default one.
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        // The shadow keeps only the last text sent, which here is the automatic SMS to the first
        // contact.
        assertEquals("+15550101", sms.destinationAddress)
        assertTrue(sms.text.startsWith("Hi C0, great talking to you!"))
        assertEquals(sms.text, first.smsSentContent)
        val log = logs.single()
        // The delivered flag is compared as text, and SENT follows from the 204 reply.
        assertEquals(listOf("C0", "Tess", sms.text, "true", "SENT"),
            listOf(log.contactName, log.agentName, log.smsSentContent, "${log.isSmsDelivered}", log.discordSyncStatus))
        val payload = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(0x10B981, payload.getJSONArray("embeds").getJSONObject(0).getInt("color"))
        // The list's completedContacts has gone up by one.
        assertEquals(1, runBlocking { app.repository.getListById(listId) }!!.completedContacts)

        awaitDial("+15550102")
        assertEquals("+15550102", AutoDialerService.currentContact.value?.phoneNumber)

        // A tag given during the call holds when the call ends, and its template wins over one
        // triggered by 'Default' even though its name sorts first.
        runBlocking { app.database.smsTemplateDao().insertTemplate(SmsTemplate(title = "Any", content = "Hi {name}.", tagTrigger = "Default")) }
        // This tag is given while the second call is still live, and it alone raises the demo
        // count to 2 before any change of call state.
        send(AutoDialerService.ACTION_RECORD_TAG, CallTags.CALL_BACK_LATER)
        state.await { app.agentPreferences.getDemoCallCount() == 2 }
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // With the tag already given, ending the call leaves nothing waiting for a tag.
        assertNull(AutoDialerService.pendingTagContact.value)
        assertTrue(contacts[1].smsSentContent!!.startsWith("Hi C1, sorry we could not talk."))
    }

    @Test
    fun untaggedCallIsTaggedCompletedAFailedPostIsMarkedAndAnotherListRuns() {
        // The single 500 reply is expected to leave the log's sync status as FAILED.
        server.enqueue(MockResponse().setResponseCode(500))
        startOn("+15550101")
        awaitDial("+15550101")
        endCall()
        // No RECORD_TAG is sent in this test; it only waits for the log to be stored.
        state.await { logs.firstOrNull()?.discordSyncStatus == "FAILED" }
        assertEquals(CallTags.COMPLETED, contacts[0].tag)
        // With no template for the tag, the default one goes out.
        assertTrue(logs[0].smsSentContent.startsWith("Hi C0, thank you for your time today."))
        // With its one contact done, the service stops running on its own and clears the current
        // contact.
        state.await { !AutoDialerService.isRunning.value }
        assertNull(AutoDialerService.currentContact.value)

        // START for another list on the same service runs the dialer again.
        val nextListId = runBlocking { app.repository.createContactList("More", listOf(ParsedContact("D0", "+15550201"))) }
        // startId 3 follows the two earlier commands.
        service.get().onStartCommand(Intent(AutoDialerService.ACTION_START).putExtra(AutoDialerService.EXTRA_LIST_ID, nextListId), 0, 3)
        // Checked with no await, so isRunning and the stored dialer flag must be set within
        // onStartCommand itself.
        assertTrue(AutoDialerService.isRunning.value && app.agentPreferences.isDialerRunning())
        awaitDial("+15550201")
    }

    @Test
    fun skipPauseResumeAndStopActOnTheLoop() {
        // A contact with no number is skipped, and the next one dialed.
        startOn("", "+15550101", "+15550102")
        // The contact with the blank number sits at index 0, so the first dial goes to index 1.
        awaitDial("+15550101")
        // Skipping moves lastDialedIndex to 2 and marks both the blank contact and the skipped one
        // SKIPPED.
        send(AutoDialerService.ACTION_SKIP_CURRENT)
        state.await { runBlocking { app.repository.getListById(listId) }!!.lastDialedIndex == 2 }
        assertEquals(listOf(ContactStatus.SKIPPED, ContactStatus.SKIPPED), contacts.take(2).map { it.status })
        awaitDial("+15550102")

        // Each flag is checked right after its command, so pause and resume take effect
        // synchronously.
        send(AutoDialerService.ACTION_PAUSE)
        assertTrue(AutoDialerService.isPaused.value)
        send(AutoDialerService.ACTION_RESUME)
        assertFalse(AutoDialerService.isPaused.value)
        // Resuming dials the same contact again.
        awaitDial("+15550102")
        send(AutoDialerService.ACTION_STOP)
        assertFalse(AutoDialerService.isRunning.value)
        assertFalse(app.agentPreferences.isDialerRunning())
    }

    @Test
    fun demoLimitStopsTheServiceAndBlocksEveryDial() {
        server.enqueue(MockResponse().setResponseCode(204))
        startOn("+15550101", "+15550102")
        // The count is set after the start but before the first call ends, so this tagged call is
        // the twentieth.
        app.agentPreferences.setDemoCallCount(19)
        awaitDial("+15550101")
        endCall()
        send(AutoDialerService.ACTION_RECORD_TAG, CallTags.FOLLOW_UP)
        // Reaching 20 raises demoLimitReached and stops the service.
        state.await { AutoDialerService.demoLimitReached.value }
        assertFalse(AutoDialerService.isRunning.value)
        assertEquals(20, app.agentPreferences.getDemoCallCount())

        val viewModel = MainViewModel(app.repository, app.agentPreferences)
        // Drains both shadow queues, so the nulls checked at the end can only come from the three
        // calls below.
        shadowOf(app).clearNextStartedActivities()
        while (shadowOf(app).nextStartedService != null) Unit
        // The dialog is dismissed before each entry point runs, so each of the three must raise it
        // on its own.
        listOf<() -> Unit>({ viewModel.startOrResumeDialer(app, listId) }, { viewModel.resumeDialer(app) },
            { viewModel.manualRedial(app, "+15550102") }).forEach { dial ->
            viewModel.dismissUpgradeDialog()
            dial()
            assertTrue(viewModel.showPremiumUpgradeDialog.value)
        }
        // None of the three starts the service or places a call.
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
