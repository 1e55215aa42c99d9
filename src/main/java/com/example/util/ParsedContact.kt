package com.example.util

/**
 * One contact read from a file or pasted text, before it is stored in a list.
 */
data class ParsedContact(
    val name: String,
    val phoneNumber: String
)
