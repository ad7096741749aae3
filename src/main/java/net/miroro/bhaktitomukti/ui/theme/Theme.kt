package net.miroro.bhaktitomukti.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Access pattern: Theme.palette.primary1 */
object Theme {
    /**
     * This reads LocalPalette, so outside Connect2GodTheme it falls back to LightPalette.
     */
    val palette: C2GPalette
        @Composable
        @ReadOnlyComposable
        get() = LocalPalette.current
}
