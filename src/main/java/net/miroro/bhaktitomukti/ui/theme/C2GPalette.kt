/*
 * Holds one complete set of app colour roles as an immutable value; Theme.kt defines a light and a
 * dark instance and provides one through composition.
 */
package net.miroro.bhaktitomukti.ui.theme

import androidx.compose.ui.graphics.Color

data class C2GPalette(
    val primary1: Color,
    val primary2: Color,
    val secondary1: Color,
    val secondary2: Color,
    val primaryText1: Color,
    val primaryText2: Color,
    val secondaryText1: Color,
    val secondaryText2: Color,
    val textOnColor: Color,
    val background1: Color,
    val background2: Color,
    val background3: Color,
    val glowTop: Color,
    val hairline: Color,
)
