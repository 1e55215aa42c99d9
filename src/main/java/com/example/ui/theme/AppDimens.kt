package com.example.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * AppDimens — Resolved dimension values for the current screen category.
 */
data class AppDimens(
    /** Current device category. */
    val category: ScreenCategory,

    /** Current screen width in dp. */
    val screenWidthDp: Int,

    /** Current screen height in dp. */
    val screenHeightDp: Int,

    // ── Layout Position Helpers ─────────────────────────────────────

    /** True if this is a small phone. */
    val isCompact: Boolean,

    /** True if this is a tablet or unfolded foldable. */
    val isExpanded: Boolean,

    // ── Spacing Tokens ──────────────────────────────────────────────

    /** Screen edge padding for root-level containers. */
    val screenPadding: Dp,

    /** Card inner padding for feature cards. */
    val cardPadding: Dp,

    /** Standard item spacing in lists and rows. */
    val itemSpacing: Dp,

    /** Section spacing between major content blocks. */
    val sectionSpacing: Dp,

    /** Element spacing between small related items (icon + label, etc). */
    val elementSpacing: Dp,

    // ── Typography Sizes ─────────────────────────────────────────────

    /** Title text size (heading level 1). */
    val titleSize: TextUnit,

    /** Subtitle text size (heading level 2). */
    val subtitleSize: TextUnit,

    /** Body text size (main content). */
    val bodySize: TextUnit,

    /** Caption text size (small labels, footers). */
    val captionSize: TextUnit,

    /** Badge / chip text size. */
    val badgeSize: TextUnit,

    // ── Maximum Content Width ────────────────────────────────────────

    /**
     * Maximum content container width.
     */
    val maxContentWidth: Dp
)
