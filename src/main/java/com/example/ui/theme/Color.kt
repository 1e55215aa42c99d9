package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ── Brand Colors ────────────────────────────────────────────────────────────
val dialPrimary = Color(0xFF0077B6)
/**
 * Its green and blue channels exceed dialPrimary's, so this tone is lighter than the base.
 */
val dialPrimaryDark = Color(0xFF0096C7)
val dialSecondary = Color(0xFF00B4D8)
val dialTertiary = Color(0xFF48CAE4)

// ── Call-State Colors ───────────────────────────────────────────────────────
val callActiveGreen = Color(0xFF10B981)
val callHangupRed = Color(0xFFEF4444)
val callPauseAmber = Color(0xFFF59E0B)

// ── Light Theme ─────────────────────────────────────────────────────────────
val lightBackground = Color(0xFFF8FAFC)
/**
 * Every color in this file uses alpha 0xFF, so none is translucent.
 */
val lightSurface = Color(0xFFFFFFFF)
val lightSurfaceVariant = Color(0xFFF1F5F9)
val lightTextPrimary = Color(0xFF0F172A)
val lightTextSecondary = Color(0xFF475569)

// ── Dark Theme ──────────────────────────────────────────────────────────────
val darkBackground = Color(0xFF0B132B)
val darkSurface = Color(0xFF1C2541)
val darkSurfaceVariant = Color(0xFF283455)
/**
 * darkTextPrimary has the same value as lightBackground, 0xFFF8FAFC.
 */
val darkTextPrimary = Color(0xFFF8FAFC)
val darkTextSecondary = Color(0xFF94A3B8)

// ── WhatsApp Brand ──────────────────────────────────────────────────────────
val whatsAppBrandGreen = Color(0xFF25D366)

// ── Discord Brand ───────────────────────────────────────────────────────────
val discordBlurple = Color(0xFF5865F2)
