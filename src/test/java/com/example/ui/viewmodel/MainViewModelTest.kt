/*
 * Tests of MainViewModel against the app's real repository, preferences and Room database, under
 * Robolectric with no UI. The view model's writes finish asynchronously, so each test calls a
 * method and then polls through AppStateRule.await. Results are read back through repository
 * flows, the contact DAO and agent preferences. Contacts come from ContactFileParser reading
 * pasted text, a CSV and a hand-built XLSX. The webhook and upgrade paths are checked against
 * MockWebServer and the shadow application's started activities.
 */
package com.example.ui.viewmodel

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.example.AppStateRule
import com.example.AutoDialerApp
import com.example.data.model.AccountTier
import com.example.data.model.CallActivityLog
import com.example.data.model.CallTags
import com.example.data.model.ContactStatus
import com.example.data.model.LoginResult
import com.example.data.model.SmsTemplate
import com.example.util.ContactFileParser
import com.example.util.DeviceUtils
import com.example.util.ParsedContact
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    @get:Rule val state = AppStateRule()
    private val app get() = state.app
    /**
     * Built lazily, on first use inside a test, so it is created after AppStateRule has cleared
     * the database instance.
     */
    private val viewModel by lazy { MainViewModel(app.repository, app.agentPreferences) }
    /**
     * Each getter takes the flow's current first emission, so every read reflects the database at
     * the moment of the call.
     */
    private val lists get() = runBlocking { app.repository.allLists.first() }
    private val templates get() = runBlocking { app.repository.allTemplates.first() }
    private val logs get() = runBlocking { app.repository.allLogs.first() }
    private fun contactsOf(listId: Long) = runBlocking { app.database.contactDao().getContactsForListSync(listId) }

    /**
     * importContacts selects the new list once it is stored, and a positive selectedListId marks
     * that moment.
     */
    private fun importLeads(vararg contacts: ParsedContact): Long {
        viewModel.importContacts("Leads", contacts.toList())
        state.await { viewModel.selectedListId.value > 0 }
        return viewModel.selectedListId.value
    }

    @Test
    fun loginSavesADemoSessionForAUsernameBoundToThisDevice() {
        // A blank password is an error and leaves no session, and loginAgent then returns false.
        assertTrue(viewModel.authenticateAgent("Agent7", " ", "+15550100", app) is LoginResult.Error)
        assertNull(viewModel.agentSession.value)
        assertFalse(viewModel.loginAgent("any password", "+15550100"))

        assertTrue(viewModel.authenticateAgent("Agent7", "secret", "+15550100", app) is LoginResult.Success)
        val session = viewModel.agentSession.value!!
        assertEquals(listOf(AccountTier.DEMO, "Agent7", "+15550100"), listOf(session.tier, session.username, session.agentNumber))
        // The session records this device's id.
        assertEquals(DeviceUtils.getDeviceId(app), session.deviceId)
        // The binding is kept in lowercase, and this device's id may be upper case.
        assertTrue(viewModel.authenticateAgent(" agent7", "secret", "", app) is LoginResult.Success)

        // With the lowercase username bound to another device id, "AGENT7" fails with
        // DeviceMismatch, and the bound id is reported.
        app.agentPreferences.setBoundDeviceIdForUser("agent7", "other-device")
        val mismatch = viewModel.authenticateAgent("AGENT7", "secret", "", app) as LoginResult.DeviceMismatch
        assertEquals("other-device", mismatch.boundDeviceId)
    }

    @Test
    fun pastedCsvAndXlsxContactsBecomeTheSelectedListInOrder() {
        // The CSV's header row gives no contact, and the spaces in its number are dropped.
        val csv = File(app.cacheDir, "leads.csv").apply { writeText("Name,Phone\nCara,+1 555 0103\n") }
        val xlsx = File(app.cacheDir, "leads.xlsx")
        // A minimal XLSX: a zip holding only a shared-strings table and one sheet.
        ZipOutputStream(xlsx.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("xl/sharedStrings.xml"))
            // The strings at index 0, 1 and 2 are "Name", "Mobile" joined from two runs, and
            // "Dee", whose phonetic rPh text is not part of the string.
            zip.write("<sst><si><t>Name</t></si><si><r><t>Mob</t></r><r><t>ile</t></r></si><si><t>Dee</t><rPh><t>di</t></rPh></si></sst>".toByteArray())
            zip.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml"))
            // Row one is a header built from shared strings. Row two takes its name from string 2
            // and its number from a plain numeric cell.
            zip.write(("<worksheet><sheetData><row><c t=\"s\"><v>0</v></c><c t=\"s\"><v>1</v></c></row>" +
                "<row><c t=\"s\"><v>2</v></c><c><v>5550104</v></c></row></sheetData></worksheet>").toByteArray())
        }
        // The pasted text skips the blank line and also reads the number-first line, so the three
        // sources give four contacts in order.
        val parsed = ContactFileParser.parseRawText("Ann,5550101\n\n5550102;Bob") +
            ContactFileParser.parseUri(app, Uri.fromFile(csv), csv.name) + ContactFileParser.parseUri(app, Uri.fromFile(xlsx), xlsx.name)

        val listId = importLeads(*parsed.toTypedArray())
        assertEquals(listId, app.agentPreferences.getActiveListId())
        // Cara's number loses its spaces but keeps its plus.
        assertEquals(listOf("Ann" to "5550101", "Bob" to "5550102", "Cara" to "+15550103", "Dee" to "5550104"),
            contactsOf(listId).map { it.name to it.phoneNumber })
        // orderIndex follows the import order, starting at 0.
        assertEquals(listOf(0, 1, 2, 3), contactsOf(listId).map { it.orderIndex })
        assertEquals(4, lists.single().totalContacts)
    }

    @Test
    fun contactsAreAddedAndListsResetAndDeleted() {
        val listId = importLeads(ParsedContact("Ann", "5550101"))
        // A blank name becomes "Unknown", the number is trimmed, and the contact goes after the
        // existing one at index 1.
        viewModel.addManualContact(listId, "", " 5550109 ")
        state.await { lists.single().totalContacts == 2 }
        assertEquals(listOf("Unknown", "5550109", "1"), contactsOf(listId)[1].let { listOf(it.name, it.phoneNumber, "${it.orderIndex}") })

        val dao = app.database.contactDao()
        // Marks the first contact done and sets the list's progress by hand, so the reset has
        // something to undo.
        runBlocking {
            dao.updateContact(contactsOf(listId)[0].copy(status = ContactStatus.COMPLETED, tag = CallTags.INTERESTED))
            dao.updateListProgress(listId, 1, 1)
        }
        // Reset brings lastDialedIndex and completedContacts back to 0 and returns each contact to
        // PENDING with no tag.
        viewModel.resetList(listId)
        state.await { lists.single().lastDialedIndex == 0 }
        assertEquals(0, lists.single().completedContacts)
        assertEquals(listOf(ContactStatus.PENDING to null, ContactStatus.PENDING to null), contactsOf(listId).map { it.status to it.tag })

        // Deleting the selected list sets the selection and the stored active list id to -1 and
        // removes the list's contacts.
        viewModel.deleteList(listId)
        state.await { viewModel.selectedListId.value == -1L }
        assertTrue(lists.isEmpty() && contactsOf(listId).isEmpty())
        assertEquals(-1L, app.agentPreferences.getActiveListId())
    }

    @Test
    fun retargetingCopiesTaggedContactsIntoANewPendingList() {
        val listId = importLeads(ParsedContact("Ann Lee", "5550101"), ParsedContact("Bob", "5550102"))
        runBlocking { app.database.contactDao().updateContact(contactsOf(listId)[0].copy(status = ContactStatus.COMPLETED, tag = CallTags.INTERESTED)) }
        // With no contact tagged Wrong Number, the repository returns -1 and creates no list,
        // which the final count of 2 confirms.
        assertEquals(-1L, runBlocking { app.repository.createRetargetingCampaign(CallTags.WRONG_NUMBER) })

        // The callback receives the new list's id.
        var created = 0L
        viewModel.createRetargetingCampaign(CallTags.INTERESTED) { created = it }
        state.await { created > 0 }
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // The name joins the tag, the copied contact's name and today's date in bracketed parts.
        assertEquals("[Interested]_[Ann Lee]_[$today]", lists.first { it.id == created }.name)
        // Only the Interested contact is copied, reset to PENDING with its tag cleared.
        assertEquals(listOf(Triple("Ann Lee", ContactStatus.PENDING, null)), contactsOf(created).map { Triple(it.name, it.status, it.tag) })
        assertEquals(created, viewModel.selectedListId.value)
        assertEquals(2, lists.size)
    }

    @Test
    fun templatesAreSeededSavedEditedMadeDefaultAndDeleted() {
        state.await { templates.size == 3 }
        // Three templates are seeded, with Thank You first and marked as the default.
        assertEquals("Thank You" to true, templates[0].title to templates[0].isDefault)

        viewModel.saveTemplate(SmsTemplate(title = "Promo", content = "Hi {name}", tagTrigger = CallTags.FOLLOW_UP))
        state.await { templates.size == 4 }
        val promo = templates.first { it.title == "Promo" }
        // Saving the edited copy with isDefault set updates Promo in place and clears the old
        // default. The count stays at 4, since deleting Promo later brings it to 3.
        viewModel.saveTemplate(promo.copy(content = "Hello {name}", isDefault = true))
        // Clearing the old default already puts Promo, the newest, first: wait until it is the default too.
        state.await { templates[0].title == "Promo" && templates[0].isDefault }
        // Only one template is the default, and it has the new content.
        assertEquals(listOf("Hello {name}"), templates.filter { it.isDefault }.map { it.content })

        // setDefaultTemplate moves the default back, and one default remains.
        viewModel.setDefaultTemplate(templates.first { it.title == "Thank You" }.id)
        state.await { templates[0].title == "Thank You" }
        assertEquals(1, templates.count { it.isDefault })
        viewModel.deleteTemplate(promo.id)
        state.await { templates.size == 3 }
    }

    @Test
    fun aLogsSmsIsStoredAsSentAndLogsAreCleared() {
        val log = CallActivityLog(contactName = "Ann", contactNumber = "5550101", listName = "Leads", agentId = 1, agentName = "Tess",
            agentNumber = "", deviceModel = "", tag = CallTags.INTERESTED, callDurationSeconds = 5, smsSentContent = "", isSmsDelivered = false)
        // insertLog returns the new row id, and updateLogSms needs that id on the copy.
        val id = runBlocking { app.database.callLogDao().insertLog(log) }
        // Stores the text on the log and marks it delivered.
        viewModel.updateLogSms(log.copy(id = id), "Thanks Ann")
        state.await { logs.single().isSmsDelivered }
        assertEquals("Thanks Ann", logs.single().smsSentContent)
        viewModel.clearLogs()
        state.await { logs.isEmpty() }
    }

    @Test
    fun agentSettingsAreSavedAndTheWebhookTested() {
        // Replies are queued in order: 204 for the first webhook test and 500 for the second.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(204))
            server.enqueue(MockResponse().setResponseCode(500))
            viewModel.authenticateAgent("tester", "secret", "", app)
            // The agent name is trimmed.
            viewModel.updateAgent(" Tess ", "+15550100", server.url("/hook").toString())
            val session = viewModel.agentSession.value!!
            assertEquals(listOf("Tess", "+15550100", server.url("/hook").toString()), listOf(session.agentName, session.agentNumber, session.webhookUrl))
            viewModel.setDelaySeconds(12)
            viewModel.toggleAutoSms(false)
            // Both settings reach preferences with no wait.
            assertEquals(12 to false, app.agentPreferences.getDelaySeconds() to app.agentPreferences.getAutoSendSmsEnabled())

            viewModel.testWebhook()
            // The result starts with a check mark on success and a cross on failure, and the test
            // post carries the agent name in bold.
            state.await { viewModel.webhookTestResult.value?.startsWith("✅") == true }
            assertTrue(server.takeRequest().body.readUtf8().contains("**Tess**"))
            viewModel.testWebhook()
            state.await { viewModel.webhookTestResult.value?.startsWith("❌") == true }
            // Clearing sets the result back to null.
            viewModel.clearWebhookTestResult()
            assertNull(viewModel.webhookTestResult.value)
        }
        // Logout clears the session.
        viewModel.logout()
        assertNull(viewModel.agentSession.value)
    }

    @Test
    fun upgradeOpensWhatsAppAndAManualRedialCountsADemoCall() {
        viewModel.authenticateAgent("tester", "secret", "", app)
        // The upgrade link carries a text query naming the device id and the account.
        viewModel.openWhatsAppUpgrade(app)
        val upgrade = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, upgrade.action)
        assertTrue(upgrade.data.toString().startsWith("https://wa.me/15555550100?text="))
        val text = upgrade.data!!.getQueryParameter("text")!!
        assertTrue(text.contains("Device ID: ${DeviceUtils.getDeviceId(app)}") && text.contains("Account: tester"))

        // The number is cleaned to +15550101 and dialed with the plus encoded as %2B, and one demo
        // call is counted.
        viewModel.manualRedial(app, "+1 555 0101")
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL to "tel:%2B15550101", call.action to call.data.toString())
        assertEquals(1, app.agentPreferences.getDemoCallCount())
    }

    @Test
    fun appStartCreatesTheServiceNotificationChannel() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // The channel exists with no action in the test, so it is created when the app starts.
        assertNotNull(manager!!.getNotificationChannel(AutoDialerApp.CHANNEL_AUTO_DIALER_ID))
    }
}
