/*
 * Models a login attempt's outcome as one of three sealed cases, so a when over it can cover all
 * of them without an else branch.
 */
package com.example.data.model

sealed class LoginResult {
    data class Success(
        val tier: AccountTier,
        val username: String,
        val agentConfig: AgentConfig,
        val deviceId: String
    ) : LoginResult()

    /**
     * Carries both the bound and the current device ID for one username.
     */
    data class DeviceMismatch(
        val username: String,
        val boundDeviceId: String,
        val currentDeviceId: String
    ) : LoginResult()

    data class Error(
        val message: String
    ) : LoginResult()
}
