/*
 * Holds one call's outcome as an immutable value, keeping contact, list and agent names and
 * numbers alongside the optional contact id.
 */
package com.example.data.model

/**
 * Defaults: timestamp is taken when the object is built, SMS delivery counts as true, and sync
 * status starts as PENDING.
 */
data class CallActivityLog(
    val id: Long = 0,
    val contactId: Long? = null,
    val contactName: String,
    val contactNumber: String,
    val listName: String,
    val agentId: Int,
    val agentName: String,
    val agentNumber: String,
    val deviceModel: String,      // Handset model
    val tag: String,              // Tag selected (see CallTags)
    val callDurationSeconds: Long,
    val timestamp: Long = System.currentTimeMillis(),
    val smsSentContent: String,
    val isSmsDelivered: Boolean = true,
    val discordSyncStatus: String = "PENDING"
)
