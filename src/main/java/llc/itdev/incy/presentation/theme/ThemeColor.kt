package llc.itdev.incy.presentation.theme

import androidx.compose.ui.graphics.Color

/** The accent the user picks in the palette setting. GREEN is the default and the fallback. */
enum class ThemeColor(val accent: Color) {
    GREEN(Color(0xFF4ADE80)),
    BLUE(Color(0xFF60A5FA)),
    PURPLE(Color(0xFFC084FC)),
    ORANGE(Color(0xFFFB923C)),
    RED(Color(0xFFF87171));

    /** Display name, e.g. "Green". */
    fun label(): String = name.lowercase().replaceFirstChar { it.uppercase() }
}
