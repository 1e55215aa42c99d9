/*
 * Lists the status strings a contact can hold.
 */
package com.example.data.model

/**
 * Each value equals its own name.
 */
object ContactStatus {
    const val PENDING = "PENDING"
    const val DIALING = "DIALING"
    const val COMPLETED = "COMPLETED"
    const val FAILED = "FAILED"
    const val SKIPPED = "SKIPPED"
}
