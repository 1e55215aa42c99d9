/*
 * Unit tests, run under Robolectric, for the contact line parser, the phone number cleaner and the
 * webhook client, each called directly. A MockWebServer stands in for the webhook, so the posted
 * JSON and the handling of each response code can be checked.
 */
package com.example

import com.example.data.model.CallActivityLog
import com.example.data.model.CallTags
import com.example.data.network.DiscordWebhookClient
import com.example.util.ContactFileParser
import com.example.util.ParsedContact
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that importing and the webhook rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun aLineSplitsOnTheFirstSeparatorFoundAndItsNumberIsTheFieldWithMoreDigits() {
        // The name "Ann, Jr" stays whole, so the split is on the pipe and not on the comma. The
        // number field keeps only its digits: "555 0101" becomes "5550101".
        assertEquals(ParsedContact("Ann, Jr", "5550101"), ContactFileParser.parseSingleLine("Ann, Jr|555 0101"))
        assertEquals(ParsedContact("Bob", "5550102"), ContactFileParser.parseSingleLine("555-0102\tBob"))
        // A two-digit field still counts as the number, because it has more digits than "Cara".
        assertEquals(ParsedContact("Cara", "12"), ContactFileParser.parseSingleLine("Cara;12"))
        // A blank name field becomes "Unknown".
        assertEquals(ParsedContact("Unknown", "5550104"), ContactFileParser.parseSingleLine(" ,5550104"))
        // A header line where neither field holds a digit gives null.
        assertNull(ContactFileParser.parseSingleLine("Owner Name,Mobile Number"))
        // A line with no separator gives null, even though it holds a number.
        assertNull(ContactFileParser.parseSingleLine("Dee 5550105"))
    }

    @Test
    fun aPhoneNumberKeepsOnlyItsDigitsAndALeadingPlus() {
        // The leading plus survives, while spaces, brackets and dashes are dropped.
        assertEquals("+15550100100", ContactFileParser.sanitizePhoneNumber(" +1 (555) 010-0100"))
        // A plus that is not the first character is dropped, and so are letters.
        assertEquals("5550100", ContactFileParser.sanitizePhoneNumber("555+0100 ext"))
    }

    @Test
    fun theWebhookPostsAnEmbedColouredByTagAndReportsFailures() = runBlocking {
        // 125 seconds is expected to show as "2m 5s". The blank list name, agent number and device
        // model fall back to placeholder texts in the embed fields.
        val log = CallActivityLog(contactName = "Ann", contactNumber = "5550101", listName = "", agentId = 1, agentName = "Tess",
            agentNumber = "", deviceModel = "", tag = CallTags.NOT_INTERESTED, callDurationSeconds = 125, smsSentContent = "")
        val client = DiscordWebhookClient()
        // Replies are queued in order: 204 for the first post and 500 for the second.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(204))
            server.enqueue(MockResponse().setResponseCode(500))
            // A 204 reply makes sendCallCompletedLog return true. The body is then read back to
            // check the embed colour for Not Interested and the seven field values.
            assertTrue(client.sendCallCompletedLog(server.url("/hook").toString(), log))
            val embed = JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("embeds").getJSONObject(0)
            assertEquals(0xEF4444, embed.getInt("color"))
            val fields = embed.getJSONArray("fields")
            assertEquals(listOf("**Not Interested**", "2m 5s", "Ann\n`5550101`", "Tess (No Number)", "Android Device", "Default List", "_No SMS sent_"),
                (0 until 7).map { fields.getJSONObject(it).getString("value") })
            // The 500 reply makes the call return false. The request was still sent, so its colour
            // for Interested can be read.
            assertFalse(client.sendCallCompletedLog(server.url("/hook").toString(), log.copy(tag = CallTags.INTERESTED)))
            assertEquals(0x10B981, JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("embeds").getJSONObject(0).getInt("color"))
            // A non-http URL also gives false, and the server's count stays at the two earlier
            // requests.
            assertFalse(client.sendCallCompletedLog("ftp://example.invalid/hook", log))
            assertEquals(2, server.requestCount)
        }
    }
}
