/*
 * Compose UI tests for the lists, logs and templates tabs of MainActivity under Robolectric. Each
 * test logs in through the activity's view model, opens a tab by its test tag and then types and
 * clicks. It waits on text or tags rather than asserting at once wherever a database write must
 * finish first. Data a test needs in advance, such as call logs, goes straight into the DAO.
 */
package com.example.ui

import android.telephony.SmsManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.AppStateRule
import com.example.MainActivity
import com.example.data.model.CallActivityLog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The contact lists, call logs and SMS templates tabs, driven through the running app. */
@RunWith(RobolectricTestRunner::class)
class ScreensBTest {
    @get:Rule(order = 0) val state = AppStateRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun openTab(tag: String) {
        // Logs in on the UI thread and then switches to the tab.
        compose.runOnUiThread { state.viewModel(compose.activity).authenticateAgent("tester", "secret", "+15550100", compose.activity) }
        compose.onNodeWithTag(tag).performClick()
    }

    /**
     * Waits up to five seconds for the text to appear or, with present set to false, to vanish.
     */
    private fun waitText(text: String, present: Boolean = true) = compose.waitUntil(5000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * The same wait as waitText, keyed on a test tag instead.
     */
    private fun waitTag(tag: String, present: Boolean = true) = compose.waitUntil(5000) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun importAddAndDeleteList() {
        openTab("nav_tab_lists")
        compose.onNodeWithText("List name").performTextInput("Spring Leads")
        // Two "name, number" lines are read as they are typed, before Import is pressed.
        compose.onNodeWithText("Paste contacts (name, number per line)").performTextInput("Ann,+15550101\nBob,+15550102")
        compose.onNodeWithText("2 contacts read").assertExists()
        compose.onNodeWithText("Import").performScrollTo().performClick()
        // After import the new list is the selected one and its contacts are listed.
        waitText("Selected: Spring Leads")
        waitText("+15550102")
        compose.onNodeWithText("0 / 2").assertExists()

        compose.onNodeWithText("Contact name").performScrollTo().performTextInput("Cid")
        compose.onNodeWithText("Phone number").performScrollTo().performTextInput("+15550103")
        compose.onNodeWithText("Add contact").performScrollTo().performClick()
        waitText("+15550103")
        // The progress total counts the added contact.
        waitText("0 / 3")

        compose.onNodeWithText("Delete list").performScrollTo().performClick()
        // A confirm dialog must be accepted before the list is removed.
        compose.onNodeWithText("Delete").performClick()
        waitText("Spring Leads", present = false)
    }

    @Test
    fun filterSendSmsAndClearLogs() {
        val dao = state.app.database.callLogDao()
        // Both logs share every field except name, number and time, so only the timestamp decides
        // the date filter.
        fun log(name: String, number: String, time: Long) = CallActivityLog(
            contactName = name, contactNumber = number, listName = "Spring Leads", agentId = 1,
            agentName = "Tess", agentNumber = "+15550100", deviceModel = "Robo", tag = "Interested",
            callDurationSeconds = 42, timestamp = time, smsSentContent = "", isSmsDelivered = false
        )
        runBlocking {
            dao.insertLog(log("Nora", "+15550201", System.currentTimeMillis()))
            // Ten days back is 10 × 24 × 3600 × 1000 = 864,000,000 ms, so the Today filter hides
            // this log.
            dao.insertLog(log("Olaf", "+15550202", System.currentTimeMillis() - 10L * 24 * 3600 * 1000))
        }
        openTab("nav_tab_logs")
        waitText("Olaf")
        compose.onNodeWithText("Today").performClick()
        waitText("Olaf", present = false)
        compose.onNodeWithText("Nora").assertExists()

        // Send SMS on the remaining log offers the seeded templates, among them Thank You.
        compose.onNodeWithText("Send SMS").performScrollTo().performClick()
        waitText("Thank You")
        compose.onNodeWithText("Thank You").performClick()
        compose.onNodeWithText("Send").performClick()
        waitText("SMS delivered")
        // SmsHelper asks the activity (its composition's context) for the SmsManager.
        val sent = shadowOf(compose.activity.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        // The shadow is taken from the activity's SmsManager, not the application's.
        assertEquals("+15550201", sent.destinationAddress)
        // The text is filled with the contact's name and ends with the agent number +15550100.
        assertTrue(sent.text, sent.text.startsWith("Hi Nora, thank you") && sent.text.endsWith("at +15550100."))

        compose.onNodeWithText("Clear logs").performScrollTo().performClick()
        // Clearing the logs also asks for confirmation.
        compose.onNodeWithText("Clear").performClick()
        waitText("Nora", present = false)
    }

    @Test
    fun addSetDefaultAndDeleteTemplate() {
        openTab("nav_tab_templates")
        waitText("Thank You")
        compose.onNodeWithText("Add template").performClick()
        compose.onNodeWithText("Title").performTextInput("Promo")
        compose.onNodeWithText("Content").performTextInput("Hi {name}, our promo ends soon.")
        compose.onNodeWithText("Save").performClick()
        waitText("Promo")

        val templates = state.viewModel(compose.activity).allTemplates.value
        val promo = templates.first { it.title == "Promo" }
        val thanks = templates.first { it.title == "Thank You" }
        // Row tags carry the template id, so the ids come from the view model.
        compose.onNodeWithTag("set_default_${promo.id}").performScrollTo().performClick()
        // Making Promo the default moves the mark off Thank You, leaving one default.
        waitTag("default_mark_${promo.id}")
        waitTag("default_mark_${thanks.id}", present = false)

        compose.onNodeWithTag("delete_template_${promo.id}").performScrollTo().performClick()
        waitText("Promo", present = false)
    }
}
