package com.example.data.model

import android.content.Context
import com.example.data.local.AgentPreferences
import com.example.util.DeviceUtils

/**
 * Binds each username to the first device it logs in on. Every login it grants is a DEMO one.
 */
object LicenseManager {
    fun authenticate(
        context: Context,
        agentPreferences: AgentPreferences,
        username: String,
        password: String
    ): LoginResult {
        if (username.isBlank() || password.isBlank()) {
            return LoginResult.Error("Please enter both username and password.")
        }
        val deviceId = DeviceUtils.getDeviceId(context)
        // Bindings are stored in lowercase, and the fallback device id can be upper case.
        val boundDeviceId = agentPreferences.getBoundDeviceIdForUser(username)
        if (boundDeviceId != null && boundDeviceId != deviceId.lowercase()) {
            return LoginResult.DeviceMismatch(username.trim(), boundDeviceId, deviceId)
        }
        agentPreferences.setBoundDeviceIdForUser(username, deviceId)
        return LoginResult.Success(AccountTier.DEMO, username.trim(), AgentConstants.DEMO_AGENT, deviceId)
    }
}
