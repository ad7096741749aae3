/*
 * Chooses the dark or light palette from a flag that defaults to the system setting, then feeds
 * that palette to two consumers: a Material 3 colour scheme built from seven of its colours, and
 * LocalPalette for the app's own colour roles. Screens read the custom colours through
 * Theme.palette, which resolves to whatever Connect2GodTheme provided above them.
 */
package net.miroro.bhaktitomukti.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val LightPalette = C2GPalette(
    primary1 = Color(0xFFB34430),
    primary2 = Color(0xFF93321F),
    secondary1 = Color(0xFF96711F),
    secondary2 = Color(0xFFB3382E),
    primaryText1 = Color(0xFF33201C),
    primaryText2 = Color(0xFF54403A),
    secondaryText1 = Color(0xFF8C766E),
    secondaryText2 = Color(0xFFAD9A90),
    textOnColor = Color.White,
    background1 = Color(0xFFF8F0EC),
    background2 = Color.White,
    background3 = Color(0xFFF4E6DF),
    glowTop = Color(0xFFFADFD3),
    hairline = Color(0x2BB34430),
)

val DarkPalette = C2GPalette(
    primary1 = Color(0xFFE06A4E),
    primary2 = Color(0xFFFF9472),
    secondary1 = Color(0xFFE6BE6E),
    secondary2 = Color(0xFFEB7566),
    primaryText1 = Color(0xFFF6ECE6),
    primaryText2 = Color(0xFFE0CCC4),
    secondaryText1 = Color(0xFFA08880),
    secondaryText2 = Color(0xFF7A6158),
    textOnColor = Color.White,
    background1 = Color(0xFF160C0C),
    background2 = Color(0xFF221111),
    background3 = Color(0xFF331B19),
    glowTop = Color(0xFF361414),
    hairline = Color(0x26E6BE6E),
)

/**
 * A static local recomposes everything under the provider when its value changes instead of
 * tracking each reader, which fits a value that only switches with the theme; code outside
 * Connect2GodTheme gets the light palette as default.
 */
val LocalPalette = staticCompositionLocalOf { LightPalette }

@Composable
fun Connect2GodTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val palette = if (darkTheme) DarkPalette else LightPalette
    // Both branches set the same roles; the two builders differ only in the defaults they use for
    // roles left unset, such as secondary and tertiary.
    val colorScheme = if (darkTheme) darkColorScheme(
        primary = palette.primary1,
        error = palette.secondary2,
        onPrimary = palette.textOnColor,
        background = palette.background1,
        surface = palette.background2,
        onBackground = palette.primaryText1,
        onSurface = palette.primaryText1,
    ) else lightColorScheme(
        primary = palette.primary1,
        error = palette.secondary2,
        onPrimary = palette.textOnColor,
        background = palette.background1,
        surface = palette.background2,
        onBackground = palette.primaryText1,
        onSurface = palette.primaryText1,
    )

    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content,
        )
    }
}

/** Access pattern: Theme.palette.primary1 */
object Theme {
    val palette: C2GPalette
        /**
         * Being ReadOnlyComposable, this getter can only be read during composition, for example
         * inside a composable body and not from a click handler.
         */
        @Composable
        @ReadOnlyComposable
        get() = LocalPalette.current
}
