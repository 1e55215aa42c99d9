/*
 * Summarises a named contact list and its dialing progress.
 */
package com.example.data.model

/**
 * Counters start at zero; createdAt is set at construction.
 */
data class ContactList(
    val id: Long = 0,
    val name: String,
    val createdAt: Long = System.currentTimeMillis(),
    val totalContacts: Int = 0,
    val completedContacts: Int = 0,
    val lastDialedIndex: Int = 0
)
