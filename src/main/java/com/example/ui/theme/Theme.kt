/*
 * Picks a Material 3 color scheme and applies it, with the shared typography, around composable
 * content. AutoDialerTheme forwards to MyApplicationTheme, which uses wallpaper-based dynamic
 * colors on Android 12 and later when allowed. Otherwise it falls back to one of two fixed
 * schemes.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * In this scheme, content on the secondary and tertiary colors is drawn in the dark background
 * color rather than white.
 */
private val DarkColorScheme = darkColorScheme(
    primary = dialPrimaryDark,
    onPrimary = Color.White,
    secondary = dialSecondary,
    onSecondary = darkBackground,
    tertiary = dialTertiary,
    onTertiary = darkBackground,
    background = darkBackground,
    onBackground = darkTextPrimary,
    surface = darkSurface,
    onSurface = darkTextPrimary,
    surfaceVariant = darkSurfaceVariant,
    onSurfaceVariant = darkTextSecondary
)

private val LightColorScheme = lightColorScheme(
    primary = dialPrimary,
    onPrimary = Color.White,
    secondary = dialSecondary,
    onSecondary = Color.White,
    tertiary = dialTertiary,
    onTertiary = Color.White,
    background = lightBackground,
    onBackground = lightTextPrimary,
    surface = lightSurface,
    onSurface = lightTextPrimary,
    surfaceVariant = lightSurfaceVariant,
    onSurfaceVariant = lightTextSecondary
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic colors need Android 12 (API 31), so older devices always get a fixed scheme:
        // dynamicColor=true, darkTheme=true on API 30 gives DarkColorScheme.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}

@Composable
fun AutoDialerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // Defaults follow the system dark mode and turn dynamic color on.
    MyApplicationTheme(darkTheme, dynamicColor, content)
}
