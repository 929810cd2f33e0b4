/*
 * Wraps Material 3 Text with fixed defaults: Title always uses SemiBold weight, and styled passes
 * colour, size and optional layout settings straight through.
 */
package llc.itdev.incy.ui.notice

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/** Text in the given colour and size. */
object AppText {
    /** A heading, or an emoji shown as one. */
    @Composable
    fun Title(text: String, fontSize: TextUnit, color: Color) {
        // There is no modifier or line limit here, so long titles wrap.
        Text(text, color = color, fontSize = fontSize, fontWeight = FontWeight.SemiBold)
    }

    /**
     * The defaults give normal weight, unlimited lines and clipping, so callers set maxLines and
     * overflow to truncate with an ellipsis.
     */
    @Composable
    fun styled(
        text: String,
        color: Color,
        fontSize: TextUnit,
        modifier: Modifier = Modifier,
        fontWeight: FontWeight = FontWeight.Normal,
        maxLines: Int = Int.MAX_VALUE,
        overflow: TextOverflow = TextOverflow.Clip,
    ) {
        Text(
            text,
            modifier = modifier,
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            maxLines = maxLines,
            overflow = overflow
        )
    }
}
