package llc.itdev.incy.presentation.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import kotlin.math.max
import kotlin.math.min

/**
 * The app's colours, all derived from the base colours given here (LocalAppColors picks them from
 * the chosen ThemeColor, an active ProviderTheme and the connection state). Callers read members
 * as properties, as functions or both, so each member exists in the forms that are used.
 * Text colours are lifted until they are readable on background, surface and raised surfaces.
 */
class AppColors(
    val background: Color,
    val surface: Color,
    baseText: Color,
    baseAccent: Color,
    isConnected: Boolean,
) {
    private val raised = lerp(surface, baseText, 0.06f)
    private val grounds = listOf(background, surface, raised)

    // Text
    val text: Color = readable(baseText, grounds, 4.5f)
    val textPrimary: Color = text
    val textSecondary: Color = readable(lerp(text, surface, 0.3f), grounds, 4.5f)
    val secondaryText: Color = textSecondary
    val textMuted: Color = readable(lerp(text, surface, 0.5f), grounds, 3f)
    val mutedColor: Color = textMuted
    val textHint: Color = textMuted
    val headerColor: Color = text

    // Accent
    val accent: Color = readable(baseAccent, grounds, 4.5f)
    val primary: Color = accent
    val buttonColor: Color = accent
    val onPrimary: Color = if (contrast(Color.Black, accent) >= contrast(Color.White, accent)) Color.Black else Color.White
    val secondary: Color = readable(lerp(accent, text, 0.4f), grounds, 4.5f)

    // Surfaces and lines
    val surfaceColor: Color = surface
    val inputBackground: Color = raised
    val outline: Color = lerp(surface, text, 0.2f)
    val border: Color = outline
    val borderColor: Color = outline
    val divider: Color = outline

    // Status
    val error: Color = readable(Color(0xFFEF5350), grounds, 4.5f)
    val warning: Color = readable(Color(0xFFFBBF24), grounds, 4.5f)
    val success: Color = readable(Color(0xFF4CAF50), grounds, 4.5f)
    val statusColor: Color = if (isConnected) success else textMuted
    private val connectionColor = if (isConnected) accent else textMuted

    fun background(): Color = background
    fun surface(): Color = surface
    fun surfaceColor(): Color = surfaceColor
    fun cardBackground(): Color = surface
    fun inputBackground(): Color = inputBackground
    fun surfaceVariant(): Color = raised

    fun textPrimary(): Color = textPrimary
    fun textColor(): Color = text
    fun titleColor(): Color = text
    fun titleText(): Color = text
    fun headerText(): Color = text
    fun onSurface(): Color = text
    fun inputText(): Color = text
    fun foreground(): Color = text

    fun textSecondary(): Color = textSecondary
    fun secondaryText(): Color = secondaryText
    fun secondaryTextColor(): Color = textSecondary
    fun subtitleColor(): Color = textSecondary
    fun onSurfaceVariant(): Color = textSecondary
    fun iconColor(): Color = textSecondary
    fun icon(): Color = textSecondary
    fun iconTint(): Color = textSecondary
    fun tint(): Color = textSecondary

    fun mutedColor(): Color = mutedColor
    fun textHint(): Color = textHint
    fun mutedTextColor(): Color = textMuted
    fun hintColor(): Color = textMuted
    fun dimmed(): Color = textMuted
    fun inactive(): Color = textMuted

    fun accent(): Color = accent
    fun accentColor(): Color = accent
    fun primary(): Color = primary
    fun primaryColor(): Color = accent
    fun containerColor(): Color = accent
    fun buttonColor(): Color = buttonColor
    fun actionText(): Color = accent
    fun contentColor(): Color = accent
    fun logsIconColor(): Color = accent
    fun getProxyColor(): Color = accent
    fun onAccent(): Color = onPrimary
    fun secondary(): Color = secondary
    fun secondaryColor(): Color = secondary

    /** The accent while connected, muted otherwise. */
    fun connectionAccent(): Color = connectionColor
    fun tunnelAccent(): Color = connectionColor

    fun errorColor(): Color = error
    fun urgent(): Color = error

    fun outline(): Color = outline
    fun outlineColor(): Color = outline
    fun border(): Color = border
    fun borderColor(): Color = borderColor
    fun divider(): Color = divider
    fun dividerColor(): Color = outline
}

/** WCAG contrast ratio of two colours (1..21). */
private fun contrast(a: Color, b: Color): Float {
    val la = a.luminance() + 0.05f
    val lb = b.luminance() + 0.05f
    return max(la, lb) / min(la, lb)
}

/** Moves [color] towards white (on dark grounds) or black (on light ones) until it reaches [ratio] on every ground. */
private fun readable(color: Color, grounds: List<Color>, ratio: Float): Color {
    val target = if (grounds.first().luminance() < 0.5f) Color.White else Color.Black
    var result = color
    var step = 0
    while (step < 10 && grounds.any { contrast(result, it) < ratio }) {
        step++
        result = lerp(color, target, step / 10f)
    }
    return result
}
