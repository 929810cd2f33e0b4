package llc.itdev.incy.presentation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import llc.itdev.incy.domain.model.ProviderTheme
import llc.itdev.incy.ping.ThemeViewModel

/** Gives the composition its [AppColors]; callers reach it through the object name only. */
object LocalAppColors {
    private val local = staticCompositionLocalOf { paletteOf(ThemeColor.GREEN, null, false, true) }

    val current: AppColors
        @Composable
        @ReadOnlyComposable
        get() = local.current

    /** Provides the palette of the chosen theme, overridden by an active provider theme, for the connection state. */
    @Composable
    fun ProvideColors(themeViewModel: ThemeViewModel, isConnected: Boolean, content: @Composable () -> Unit) {
        val theme by themeViewModel.theme.collectAsState()
        val providerTheme by themeViewModel.providerTheme.collectAsState()
        val darkMode by themeViewModel.darkMode.collectAsState()
        val colors = remember(theme, providerTheme, isConnected, darkMode) { paletteOf(theme, providerTheme, isConnected, darkMode) }
        CompositionLocalProvider(local provides colors, content = content)
    }
}

private val DARK_BACKGROUND = Color(0xFF0F1115)
private val DARK_SURFACE = Color(0xFF1A1D23)
private val LIGHT_TEXT = Color(0xFFE8EAED)
private val LIGHT_BACKGROUND = Color(0xFFF3F4F6)
private val LIGHT_SURFACE = Color(0xFFFFFFFF)
private val DARK_TEXT = Color(0xFF1A1D23)

/** Dark (or, with [dark] off, light) base colours with the theme's accent; an active provider theme replaces the colours it sets. */
private fun paletteOf(theme: ThemeColor, provider: ProviderTheme?, isConnected: Boolean, dark: Boolean): AppColors {
    val active = provider?.takeIf { it.isActive() }
    val accent = active?.accentColor?.let(::parseHex) ?: theme.accent
    val background = active?.backgroundColor?.let(::parseHex) ?: if (dark) DARK_BACKGROUND else LIGHT_BACKGROUND
    val text = active?.textColor?.let(::parseHex) ?: if (dark) LIGHT_TEXT else DARK_TEXT
    val surface = active?.surfaceColor?.let(::parseHex)
        ?: if (active?.backgroundColor != null) lerp(background, text, 0.06f) else if (dark) DARK_SURFACE else LIGHT_SURFACE
    return AppColors(background, surface, text, accent, isConnected)
}

/** "#RRGGBB" or "#AARRGGBB"; ProviderTheme.isActive() has already checked the form. */
private fun parseHex(value: String): Color {
    val digits = value.removePrefix("#")
    val argb = digits.toLong(16)
    return Color(if (digits.length == 6) argb or 0xFF000000 else argb)
}
