/*
 * Names the three width bands that ProvideResponsiveLayout maps screen widths into.
 */
package com.example.ui.theme

enum class ScreenCategory {
    COMPACT, NORMAL, EXPANDED
}
