package com.example.data.model

/**
 * The agent identity and Discord webhook that a login saves.
 */
data class AgentConfig(
    val agentId: Int,
    val agentName: String,
    val webhookUrl: String
)
