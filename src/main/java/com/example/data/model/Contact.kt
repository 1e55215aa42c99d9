/*
 * Represents one contact in a list, tracking its dial position, status and the outcome of its last
 * call.
 */
package com.example.data.model

/**
 * A new contact starts PENDING with no tag, zero duration and null dial and SMS times.
 */
data class Contact(
    val id: Long = 0,
    val listId: Long,
    val listName: String,
    val name: String,
    val phoneNumber: String,
    val orderIndex: Int,
    val status: String = ContactStatus.PENDING, // One of ContactStatus
    val tag: String? = null,                    // Interested, Follow Up, Not Interested, etc.
    val callDurationSeconds: Long = 0,
    val lastDialedAt: Long? = null,
    val smsSentContent: String? = null,
    val smsSentTimestamp: Long? = null
)
