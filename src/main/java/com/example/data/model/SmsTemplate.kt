package com.example.data.model

/**
 * Represents an SMS template message with smart field tokens
 * (e.g. {name}, {number}, {list_name}, {tag}, {agent_name}).
 */
data class SmsTemplate(
    val id: Long = 0,
    val title: String,
    val content: String,
    val tagTrigger: String? = null,
    val isDefault: Boolean = false
) {
    /**
     * Replaces the tokens in the content with the given contact and agent details.
     */
    fun render(
        contactName: String,
        contactNumber: String,
        agentName: String,
        agentNumber: String,
        listName: String,
        tag: String
    ): String {
        // Each replace runs on the previous result, so a value containing a later token, like a
        // name holding {tag}, gets it filled too; unknown tokens stay literal.
        return content
            .replace("{name}", contactName)
            .replace("{number}", contactNumber)
            .replace("{agent_name}", agentName)
            .replace("{agent_number}", agentNumber)
            .replace("{list_name}", listName)
            .replace("{tag}", tag)
    }
}
