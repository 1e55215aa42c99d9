/*
 * Compose UI tests of MainActivity under Robolectric. AppStateRule resets the app state before the
 * compose rule launches the activity, and each test then works through on-screen text and test
 * tags. Login and imports go through the activity's own MainViewModel on the UI thread to reach a
 * screen quickly. Service starts and outgoing intents are read from the shadow application rather
 * than carried out.
 */
package com.example.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.AppStateRule
import com.example.MainActivity
import com.example.data.model.Contact
import com.example.util.ParsedContact
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The login, dialer, settings and upgrade screens, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScreensATest {
    @get:Rule(order = 0) val state = AppStateRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up each time from the activity's ViewModelProvider, so it is the same instance the
     * screens observe.
     */
    private val vm get() = state.viewModel(compose.activity)

    private fun login() {
        // authenticateAgent runs on the UI thread, and the dialer tab appearing shows that the
        // session took effect.
        compose.runOnUiThread { vm.authenticateAgent("tester", "secret", "+15550100", compose.activity) }
        compose.onNodeWithTag("nav_tab_dialer").assertIsDisplayed()
    }

    /**
     * Polls for up to five seconds until at least one node holds the text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Imports a one-contact list through the view model and returns its id once the dialer shows it. */
    private fun importLeads(): Long {
        // The dialer showing "Progress: 0/1" means the import was stored and selected. Only after
        // that is the single list read from allLists.
        compose.runOnUiThread { vm.importContacts("Leads", listOf(ParsedContact("Ann", "+15550101"))) }
        waitForText("Progress: 0/1")
        return vm.allLists.value.single().id
    }

    @Test
    fun loginFormShowsErrorThenTabs() {
        // The first click on an empty form brings up the missing-fields message.
        compose.onNodeWithText("Login").performScrollTo().performClick()
        compose.onNodeWithText("Please enter both username and password.").assertIsDisplayed()
        compose.onNodeWithText("Username").performTextInput("tester")
        compose.onNodeWithText("Password").performTextInput("secret")
        compose.onNodeWithText("Your Phone Number").performTextInput("+15550100")
        compose.onNodeWithText("Login").performScrollTo().performClick()
        compose.onNodeWithTag("nav_tab_dialer").assertIsDisplayed()
        // The typed phone number is expected in the saved session.
        assertEquals("+15550100", state.app.agentPreferences.getSavedSession()!!.agentNumber)
    }

    @Test
    fun tabsSwitchScreens() {
        login()
        compose.onNodeWithText("Import Contacts Now").assertIsDisplayed()
        // Each tab is paired with a text expected only on its own screen.
        val screens = mapOf("lists" to "Contact Lists", "logs" to "Call Logs", "templates" to "Add template",
            "settings" to "Username: tester", "dialer" to "Import Contacts Now")
        for ((tab, text) in screens) {
            compose.onNodeWithTag("nav_tab_$tab").performClick().assertIsSelected()
            // After each switch, exactly that tab's text shows and the other four are absent.
            screens.values.forEach { assertEquals(it == text, compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()) }
        }
    }

    @Test
    fun dialerStartsListAndSendsTag() {
        login()
        // The import button on the empty dialer switches to the lists tab.
        compose.onNodeWithText("Import Contacts Now").performClick()
        compose.onNodeWithTag("nav_tab_lists").assertIsSelected()
        compose.onNodeWithTag("nav_tab_dialer").performClick()
        val listId = importLeads()

        compose.onNodeWithText("Start").performScrollTo().performClick()
        // Start launches the service with the START action and the list id under "extra_list_id",
        // read here from the shadow's started services.
        val start = shadowOf(state.app).nextStartedService
        assertEquals("com.example.autodialer.START", start.action)
        assertEquals(listId, start.getLongExtra("extra_list_id", -1))

        // Setting the service's pending contact directly is enough to show the awaiting-tag card,
        // with no call placed.
        state.serviceFlow("_pendingTagContact").value =
            Contact(listId = listId, listName = "Leads", name = "Ann", phoneNumber = "+15550101", orderIndex = 0)
        compose.onNodeWithText("Call Ended \u2022 Awaiting Tag").assertExists()
        // A tag button sends RECORD_TAG carrying the tag's display text.
        compose.onNodeWithText("Follow Up").performScrollTo().performClick()
        val tag = shadowOf(state.app).nextStartedService
        assertEquals("com.example.autodialer.RECORD_TAG", tag.action)
        assertEquals("Follow Up", tag.getStringExtra("extra_tag"))
    }

    @Test
    fun settingsSaveWebhookTestAndLogout() {
        // One 204 reply is queued for the test post.
        val server = MockWebServer().apply { enqueue(MockResponse().setResponseCode(204)); start() }
        login()
        compose.onNodeWithTag("nav_tab_settings").performClick()
        compose.onNodeWithText("Agent Name").performScrollTo().performTextReplacement("Bob")
        compose.onNodeWithText("Discord Webhook URL").performScrollTo().performTextReplacement(server.url("/hook").toString())
        // The session is read without a wait, so Save must write to preferences synchronously.
        compose.onNodeWithText("Save").performScrollTo().performClick()
        val session = state.app.agentPreferences.getSavedSession()!!
        assertEquals("Bob", session.agentName)
        assertEquals(server.url("/hook").toString(), session.webhookUrl)

        compose.onNodeWithText("Test Discord Webhook").performScrollTo().performClick()
        waitForText("✅ Discord Webhook Connected Successfully!")
        // Exactly one request reached the server.
        assertEquals(1, server.requestCount)
        compose.onNodeWithText("Dismiss").performScrollTo().performClick()
        compose.onNodeWithText("✅ Discord Webhook Connected Successfully!").assertDoesNotExist()

        // Logout returns to the login screen.
        compose.onNodeWithText("Logout").performScrollTo().performClick()
        compose.onNodeWithText("Agent Login").assertIsDisplayed()
        server.shutdown()
    }

    @Test
    fun demoLimitOpensUpgradeDialogToWhatsApp() {
        login()
        importLeads()
        // The count is set at the limit of 20 before Start, so Start shows the limit message.
        state.app.agentPreferences.setDemoCallCount(20)
        compose.onNodeWithText("Start").performScrollTo().performClick()
        compose.onNodeWithText("You have used 20 of 20 demo calls.").assertIsDisplayed()
        compose.onNodeWithText("Upgrade on WhatsApp").performClick()
        // The upgrade button opens a VIEW intent on a wa.me link.
        val intent = shadowOf(state.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("https://wa.me/"))
    }
}
