/*
 * Each tab carries the display title shown for it.
 */
package com.example.ui.viewmodel

enum class AppTab(val title: String) {
    DIALER("Dialer"),
    LISTS("Contacts"),
    LOGS("Call Logs"),
    TEMPLATES("SMS"),
    SETTINGS("Agent")
}
