/*
 * Lists six date filters for logs, each with its display label text.
 */
package com.example.ui.screens

enum class LogDateFilter(val label: String) {
    TODAY("Today"),
    YESTERDAY("Yesterday"),
    LAST_7_DAYS("Last 7 Days"),
    THIS_MONTH("This Month"),
    ALL_TIME("All Time"),
    CUSTOM("Custom"),
}
