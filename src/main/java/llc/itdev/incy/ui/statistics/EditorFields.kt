/*
 * Labelled text fields of the settings and routing screens. The placeholders are drawn by
 * EditorTextAreaPlaceholder and EditorTextFieldPlaceholder. Colours come from LocalAppColors.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.LocalAppColors

/** Labelled multi-line monospace editor, one entry per line; [placeholder] shows while it is empty. */
@Composable
fun EditorTextArea(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // The palette comes from the composition local, so a theme change recomposes the editor with
    // the new colours.
    val colors = LocalAppColors.current
    // The 6.dp spacing separates the label from the editor box. The label is a plain Text outside
    // the field, so tapping it does not focus the editor.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = colors.textSecondary, fontSize = 13.sp)
        // BasicTextField draws no frame of its own, so the modifier chain does it. Clip, then
        // background, then border keeps the fill and outline on the same 10.dp corners, and
        // padding comes last so the 12.dp inset sits inside the border. heightIn(min = 96.dp) lets
        // the box grow with more lines but not shrink below that. The decorationBox passes
        // innerTextField to whatever EditorTextAreaPlaceholder returns, which has to place it or
        // typed text would not appear.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 96.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.inputBackground)
                .border(1.dp, colors.border, RoundedCornerShape(10.dp))
                .padding(12.dp),
            textStyle = TextStyle(color = colors.textPrimary, fontSize = 13.sp, fontFamily = FontFamily.Monospace),
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { innerTextField -> EditorTextAreaPlaceholder(value, colors, placeholder)(innerTextField) }
        )
    }
}

/**
 * Labelled single-line field; [placeholder] shows while it is empty. TunnelSettingsBody passes
 * the change callback as [onValue].
 */
@Composable
fun SettingsTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit = {},
    placeholder: String = "",
    onValue: (String) -> Unit = onValueChange,
) {
    // The palette is read the same way as in EditorTextArea.
    val colors = LocalAppColors.current
    // Unlike the text area, this column adds 4.dp of vertical padding, which spaces consecutive
    // fields stacked in a settings column.
    Column(Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = colors.textSecondary, fontSize = 13.sp)
        // Edits go to onValue, not onValueChange. onValue defaults to onValueChange, so a caller
        // passing either one gets the same result, but when both are given only onValue is called.
        // singleLine keeps the field one line tall, and long input scrolls sideways instead of
        // wrapping.
        BasicTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(colors.inputBackground)
                .border(1.dp, colors.border, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            textStyle = TextStyle(color = colors.textPrimary, fontSize = 15.sp),
            cursorBrush = SolidColor(colors.accent),
            singleLine = true,
            decorationBox = { innerTextField -> EditorTextFieldPlaceholder(value, placeholder, colors)(innerTextField) }
        )
    }
}

/** URL field of the geo data card, as [SettingsTextField]. */
@Composable
fun GeoUrlField(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String) =
    SettingsTextField(label, value, onValueChange, placeholder)

/** Source URL field of a routing profile, as [SettingsTextField]. */
@Composable
fun sourceUrlField(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String = "") =
    SettingsTextField(label, value, onValueChange, placeholder)
