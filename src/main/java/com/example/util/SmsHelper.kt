/*
 * Sends one text message through the platform SmsManager and reports the outcome as a Boolean
 * instead of throwing. The steps run in a fixed order: the permission check, then the manager
 * lookup, then the split into parts. A text too long for one SMS goes out as a single multipart
 * send.
 */
package com.example.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.ContextCompat

object SmsHelper {
    /**
     * Returns false, without throwing, when SEND_SMS is not granted or the send fails. A long
     * message goes out in several parts.
     */
    fun sendSms(context: Context, phoneNumber: String, message: String): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        return try {
            // From Android 12 (API 31) the manager is the context's system service, and older
            // releases use the deprecated default instance. A null manager ends the call with
            // false.
            val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(SmsManager::class.java)
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getDefault()
            } ?: return false
            // divideMessage gives one part for a short text, so only a longer text takes the
            // multipart path.
            val parts = smsManager.divideMessage(message)
            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null)
            }
            // True means the platform accepted the send. It does not confirm delivery, because no
            // sent or delivery intents are passed.
            true
        } catch (e: Exception) {
            Log.e("SmsHelper", "Failed to send SMS", e)
            false
        }
    }
}
