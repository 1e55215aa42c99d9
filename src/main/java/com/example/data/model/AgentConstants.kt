package com.example.data.model

/**
 * Agent presets. None ships: no password, key or preset webhook, so findByPassword finds no agent
 * and getPresetWebhook leaves every stored webhook as it is.
 */
object AgentConstants {
    /** The agent config that a demo login gets; its webhook is set on the Agent tab. */
    val DEMO_AGENT = AgentConfig(agentId = 1, agentName = "Agent 1", webhookUrl = "")

    fun findByPassword(password: String): AgentConfig? = null

    fun getPresetWebhook(agentId: Int): String? = null
}
