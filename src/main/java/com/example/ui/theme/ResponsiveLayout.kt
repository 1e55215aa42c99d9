/*
 * Picks one of three dimension sets from the current screen width and publishes it through a
 * composition local, so descendant composables read spacing, text sizes and width limits from
 * LocalAppDimens instead of hard-coding them. ProvideResponsiveLayout must wrap the tree first.
 * Below it, ResponsiveScreenContainer reads the same local to cap and center the content column.
 * Height is stored in the values but never affects the chosen category.
 */
package com.example.ui.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Provider local para `AppDimens`. En caso de querer modificar dimensiones globales de la app,
 * este es el punto central.
 */
val LocalAppDimens: ProvidableCompositionLocal<AppDimens> = compositionLocalOf {
    // Fallback used when no ProvideResponsiveLayout is above the reader. It mirrors the NORMAL set
    // with a fixed 390 by 800 size, so previews or unwrapped trees still get usable values.
    AppDimens(
        category = ScreenCategory.NORMAL,
        screenWidthDp = 390,
        screenHeightDp = 800,
        isCompact = false,
        isExpanded = false,
        screenPadding = 8.dp,
        cardPadding = 10.dp,
        itemSpacing = 6.dp,
        sectionSpacing = 8.dp,
        elementSpacing = 6.dp,
        titleSize = 20.sp,
        subtitleSize = 13.5.sp,
        bodySize = 14.sp,
        captionSize = 12.sp,
        badgeSize = 11.sp,
        maxContentWidth = 640.dp
    )
}

/**
 * Evalúa el LocalConfiguration y provee dimensiones de pantalla según el ancho disponible.
 */
@Composable
fun ProvideResponsiveLayout(content: @Composable () -> Unit) {
    // Reading LocalConfiguration here makes a configuration change, such as rotation, recompose
    // this function and rebuild the dimensions for the new width.
    val configuration = LocalConfiguration.current
    val width = configuration.screenWidthDp
    val height = configuration.screenHeightDp

    // The limits are exclusive upper bounds: 359 dp gives COMPACT, 360 to 599 dp give NORMAL, and
    // 600 dp or more gives EXPANDED.
    val category = when {
        width < 360 -> ScreenCategory.COMPACT
        width < 600 -> ScreenCategory.NORMAL
        else -> ScreenCategory.EXPANDED
    }

    // Calcula dimensiones adaptativas de UI de forma dinámica
    val dimens = when (category) {
        // Only the flags, paddings, spacings and text sizes differ between branches;
        // maxContentWidth stays 640 dp in all three.
        ScreenCategory.COMPACT -> AppDimens(
            category = category,
            screenWidthDp = width,
            screenHeightDp = height,
            isCompact = true,
            isExpanded = false,
            screenPadding = 6.dp,
            cardPadding = 8.dp,
            itemSpacing = 5.dp,
            sectionSpacing = 6.dp,
            elementSpacing = 4.dp,
            titleSize = 18.sp,
            subtitleSize = 12.sp,
            bodySize = 13.sp,
            captionSize = 11.sp,
            badgeSize = 9.5.sp,
            maxContentWidth = 640.dp
        )
        ScreenCategory.NORMAL -> AppDimens(
            category = category,
            screenWidthDp = width,
            screenHeightDp = height,
            isCompact = false,
            isExpanded = false,
            screenPadding = 8.dp,
            cardPadding = 10.dp,
            itemSpacing = 6.dp,
            sectionSpacing = 8.dp,
            elementSpacing = 6.dp,
            titleSize = 20.sp,
            subtitleSize = 13.5.sp,
            bodySize = 14.sp,
            captionSize = 12.sp,
            badgeSize = 11.sp,
            maxContentWidth = 640.dp
        )
        ScreenCategory.EXPANDED -> AppDimens(
            category = category,
            screenWidthDp = width,
            screenHeightDp = height,
            isCompact = false,
            isExpanded = true,
            screenPadding = 16.dp,
            cardPadding = 14.dp,
            itemSpacing = 10.dp,
            sectionSpacing = 12.dp,
            elementSpacing = 8.dp,
            titleSize = 24.sp,
            subtitleSize = 15.sp,
            bodySize = 15.sp,
            captionSize = 13.sp,
            badgeSize = 12.sp,
            maxContentWidth = 640.dp
        )
    }

    // Descendants that read LocalAppDimens recompose when a different dimens object is provided
    // here.
    CompositionLocalProvider(LocalAppDimens provides dimens) {
        content()
    }
}

/**
 * Body contenedor de la pantalla. Limita el ancho máximo en tablets o pantallas anchas.
 */
@Composable
fun ResponsiveScreenContainer(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val dimens = LocalAppDimens.current
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn comes before fillMaxSize, so the fill stops at the cap. On an 800 dp wide screen
        // the column is 640 dp and is centered by the outer TopCenter box, while narrower screens
        // fill their whole width.
        Box(
            modifier = Modifier
                .widthIn(max = dimens.maxContentWidth)
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Content starts at the top start corner of the capped column, not of the full screen.
            content()
        }
    }
}
