/*
 * Supplies a device identifier that stays stable across launches and opens a chat link to a phone
 * number. getDeviceId uses the system's ANDROID_ID when it is usable and otherwise a random id
 * kept in SharedPreferences. openWhatsApp tries a wa.me link, then an api.whatsapp.com link.
 */
package com.example.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import java.util.Locale
import java.util.UUID

object DeviceUtils {
    const val ADMIN_WHATSAPP_NUMBER = "+15555550100"

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        return try {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            if (androidId.isNullOrBlank() || androidId == "9774d56d682e549c") {
                // If ANDROID_ID is null, blank or the known default buggy value, fall back to a persistent UUID
                getOrCreateFallbackUuid(context)
            } else {
                // Lowercased hex here, against the uppercase DEV- prefix of the fallback, keeps
                // ids from the two sources apart.
                androidId.lowercase()
            }
        } catch (e: Exception) {
            // A failure reading the secure setting also falls back to the stored id.
            getOrCreateFallbackUuid(context)
        }
    }

    private fun getOrCreateFallbackUuid(context: Context): String {
        val prefs = context.getSharedPreferences("device_identity_prefs", Context.MODE_PRIVATE)
        var id = prefs.getString("persistent_uuid", null)
        if (id.isNullOrBlank()) {
            // take(12) cuts the UUID text after eight hex digits, a hyphen and three more, giving
            // ids like DEV-1A2B3C4D-5E6; the id is created once and reused until the app's data is
            // cleared.
            id = UUID.randomUUID().toString().take(12).uppercase(Locale.ROOT).let { "DEV-$it" }
            prefs.edit().putString("persistent_uuid", id).apply()
        }
        return id
    }

    fun openWhatsApp(context: Context, phoneNumber: String = ADMIN_WHATSAPP_NUMBER, message: String = "Hello, I want to purchase Auto Dialer Premium Access.") {
        // Only plus signs, spaces and hyphens are removed, so "+1 555-0100" becomes "15550100".
        val cleanPhone = phoneNumber.replace("+", "").replace(" ", "").replace("-", "").trim()
        // Percent-encoding keeps spaces and symbols in the message from breaking the query string.
        val encodedMsg = Uri.encode(message)
        val url = "https://wa.me/$cleanPhone?text=$encodedMsg"
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Needed because the context may not be an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("DeviceUtils", "Could not launch WhatsApp url directly, trying fallback", e)
            // Web fallback
            try {
                // If this second launch also fails, the error is only logged and the user sees
                // nothing.
                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=$cleanPhone&text=$encodedMsg"))
                fallbackIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(fallbackIntent)
            } catch (e2: Exception) {
                Log.e("DeviceUtils", "Failed all WhatsApp intents", e2)
            }
        }
    }
}
