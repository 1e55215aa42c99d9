/*
 * Posts call-activity reports to a Discord webhook as JSON through one shared OkHttp client,
 * running each request on the IO dispatcher so callers suspend instead of blocking.
 * sendCallCompletedLog checks the URL, turns a CallActivityLog into a short content line plus one
 * rich embed with eight fields, and reports whether Discord answered with success. testWebhook
 * sends only a plain content message and skips the URL check. Both methods log any exception and
 * return false, so callers only ever see true or false.
 */
package com.example.data.network

import android.util.Log
import com.example.data.model.CallActivityLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class DiscordWebhookClient {
    /**
     * Both methods share this one client and its connection pool; the 15-second connect, read and
     * write limits cap how long a suspended caller can wait on a slow endpoint.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun sendCallCompletedLog(
        webhookUrl: String,
        log: CallActivityLog
    ): Boolean = withContext(Dispatchers.IO) {
        // The prefix check also lets "https" through, but a URL that passes can still be
        // malformed; Request.Builder.url then throws, and the catch below turns that into false.
        if (webhookUrl.isBlank() || !webhookUrl.startsWith("http")) {
            // The webhook URL carries its token, so it is not logged
            Log.w("DiscordWebhook", "Invalid webhook url")
            return@withContext false
        }

        try {
            // The formatter is created on each call, so this non-thread-safe class is never shared
            // between coroutines. It uses the device locale and time zone, and log.timestamp is
            // read as epoch milliseconds.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val formattedTime = dateFormat.format(Date(log.timestamp))

            // Format duration nicely
            val minutes = log.callDurationSeconds / 60
            val seconds = log.callDurationSeconds % 60
            // For example, 125 seconds gives minutes 2 and seconds 5, shown as "2m 5s", while 45
            // seconds gives minutes 0 and is shown as just "45s".
            val formattedDuration = if (minutes > 0) {
                "${minutes}m ${seconds}s"
            } else {
                "${seconds}s"
            }

            // Decide embed color based on tag
            val embedColor = when (log.tag) {
                "Interested" -> 0x10B981 // Green
                "Deal Closed" -> 0x10B981 // Emerald/Green
                "Not Interested" -> 0xEF4444 // Red
                "Wrong Number" -> 0xEF4444 // Red
                "Follow Up" -> 0x00B4D8 // Cyan
                "Call Back Later" -> 0xF59E0B // Orange/Yellow
                else -> 0x5865F2 // Traditional discord blurple blue
            }

            // Build Rich Embed Discord Payload
            val rootObj = JSONObject()
            
            // Message body
            val contentMsg = "📢 **Auto Call Completed** | Tag: **${log.tag}** | Agent: **${log.agentName}**"
            rootObj.put("content", contentMsg)

            // Embed object
            val embedObj = JSONObject()
            embedObj.put("title", "📞 Outbound Call Activity Report")
            embedObj.put("description", "A call was completed and recorded by **${log.agentName}** via Auto Dialer.")
            // Discord reads the color as a plain integer RGB value. It comes from an exact,
            // case-sensitive match on the tag, and any other tag gets the blurple default.
            embedObj.put("color", embedColor)

            // Fields array
            val fieldsArray = JSONArray()

            // 1. Tag / Status
            val tagField = JSONObject()
            tagField.put("name", "🏷️ Tag / Outcome")
            tagField.put("value", "**${log.tag}**")
            tagField.put("inline", true)
            fieldsArray.put(tagField)

            // 2. Call Duration
            val durationField = JSONObject()
            durationField.put("name", "⏱️ Duration")
            durationField.put("value", formattedDuration)
            durationField.put("inline", true)
            fieldsArray.put(durationField)

            // 3. Contact Name and Number
            val contactField = JSONObject()
            contactField.put("name", "👤 Contact (Name & Number)")
            // The newline puts the number on its own line, and the backticks show it as inline
            // code.
            contactField.put("value", "${log.contactName}\n`${log.contactNumber}`")
            contactField.put("inline", true)
            fieldsArray.put(contactField)

            // 4. Agent Name and Number
            val agentField = JSONObject()
            agentField.put("name", "👨‍💼 Agent Name")
            // A blank agent number is shown as "No Number", so the parentheses never end up empty.
            agentField.put("value", "${log.agentName} (${if (log.agentNumber.isBlank()) "No Number" else log.agentNumber})")
            agentField.put("inline", true)
            fieldsArray.put(agentField)

            // 5. Agent's Mobile Device Model
            val deviceField = JSONObject()
            deviceField.put("name", "📱 Agent Mobile Model")
            deviceField.put("value", if (log.deviceModel.isBlank()) "Android Device" else log.deviceModel)
            deviceField.put("inline", true)
            fieldsArray.put(deviceField)

            // 6. Contact List Name
            val listField = JSONObject()
            listField.put("name", "📁 Contact List Name")
            listField.put("value", if (log.listName.isBlank()) "Default List" else log.listName)
            listField.put("inline", true)
            fieldsArray.put(listField)

            // 7. Sent SMS content (if applicable, displayed fully in a code block)
            val smsField = JSONObject()
            smsField.put("name", "💬 Sent SMS Content")
            // Only non-blank SMS text is wrapped in a triple-backtick code block; otherwise an
            // italic placeholder is shown.
            smsField.put("value", if (log.smsSentContent.isNotBlank()) "```${log.smsSentContent}```" else "_No SMS sent_")
            // Setting inline to false makes this field and the timestamp span the full embed
            // width, below the six inline fields.
            smsField.put("inline", false)
            fieldsArray.put(smsField)

            // 8. Timestamp
            val timeField = JSONObject()
            timeField.put("name", "🕒 Call Completed At")
            timeField.put("value", formattedTime)
            timeField.put("inline", false)
            fieldsArray.put(timeField)

            embedObj.put("fields", fieldsArray)

            // Set footer info
            val footerObj = JSONObject()
            footerObj.put("text", "Auto Dialer Android • Realtime Webhook Sync")
            embedObj.put("footer", footerObj)

            val embedsArray = JSONArray()
            embedsArray.put(embedObj)
            // Discord expects "embeds" to be an array even when there is only one embed.
            rootObj.put("embeds", embedsArray)

            val requestBody = rootObj.toString().toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url(webhookUrl)
                .post(requestBody)
                .addHeader("User-Agent", "AutoDialer-Android/1.0")
                .build()

            // execute() blocks, which is fine on the IO dispatcher, and use() closes the response
            // on every return path.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful && response.code != 204) {
                    // The error body is read only for this log line and may be null.
                    Log.e("DiscordWebhook", "Discord response error code: ${response.code}, body: ${response.body?.string()}")
                    return@withContext false
                }
                return@withContext true
            }
        } catch (e: Exception) {
            // Network failures and bad URLs both end here, and no retry is made, so a failed
            // report is simply dropped.
            Log.e("DiscordWebhook", "Failed to send to Discord webhook", e)
            return@withContext false
        }
    }

    /**
     * There is no blank or prefix check here, so a bad URL throws inside url() and the catch
     * returns false. This request also sends no custom User-Agent.
     */
    suspend fun testWebhook(webhookUrl: String, agentName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val rootObj = JSONObject()
            val testMsg = "✅ **Webhook Connection Test Successful!**\nAuto Dialer is successfully connected for **$agentName**."
            rootObj.put("content", testMsg)

            val requestBody = rootObj.toString().toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url(webhookUrl)
                .post(requestBody)
                .build()

            // The result is true for any 2xx reply, with the same 204 rule as the call report.
            client.newCall(request).execute().use { response ->
                return@withContext response.isSuccessful || response.code == 204
            }
        } catch (e: Exception) {
            Log.e("DiscordWebhook", "Webhook test failed", e)
            return@withContext false
        }
    }
}
