package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ── Brand Colors ────────────────────────────────────────────────────────────
val DialPrimary = Color(0xFF0077B6)
/**
 * Its green and blue channels exceed DialPrimary's, so this tone is lighter than the base.
 */
val DialPrimaryDark = Color(0xFF0096C7)
val DialSecondary = Color(0xFF00B4D8)
val DialTertiary = Color(0xFF48CAE4)

// ── Call-State Colors ───────────────────────────────────────────────────────
val CallActiveGreen = Color(0xFF10B981)
val CallHangupRed = Color(0xFFEF4444)
val CallPauseAmber = Color(0xFFF59E0B)

// ── Light Theme ─────────────────────────────────────────────────────────────
val LightBackground = Color(0xFFF8FAFC)
/**
 * Every color in this file uses alpha 0xFF, so none is translucent.
 */
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFF1F5F9)
val LightTextPrimary = Color(0xFF0F172A)
val LightTextSecondary = Color(0xFF475569)

// ── Dark Theme ──────────────────────────────────────────────────────────────
val DarkBackground = Color(0xFF0B132B)
val DarkSurface = Color(0xFF1C2541)
val DarkSurfaceVariant = Color(0xFF283455)
/**
 * DarkTextPrimary has the same value as LightBackground, 0xFFF8FAFC.
 */
val DarkTextPrimary = Color(0xFFF8FAFC)
val DarkTextSecondary = Color(0xFF94A3B8)

// ── WhatsApp Brand ──────────────────────────────────────────────────────────
val WhatsAppBrandGreen = Color(0xFF25D366)

// ── Discord Brand ───────────────────────────────────────────────────────────
val DiscordBlurple = Color(0xFF5865F2)
