package com.example.data.model

/**
 * The logged-in agent as AgentPreferences reads it back from storage.
 */
data class ActiveAgentSession(
    val agentId: Int,
    val agentName: String,
    val agentNumber: String,
    val webhookUrl: String,
    val deviceModel: String,
    val username: String,
    val tier: AccountTier,
    val deviceId: String,
    val isLoggedIn: Boolean
)
