/*
 * Overlays a dimmed 13sp monospace hint on a text area while its value is empty. The value is
 * captured at construction, so the hint only changes when a new instance is built.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.AppColors

internal class EditorTextAreaPlaceholder(
    private val value: String,
    private val colors: AppColors,
    private val placeholder: String,
) {
    @Composable
    operator fun invoke(content: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.TopStart) {
            if (value.isEmpty()) {
                Text(
                    placeholder,
                    color = colors.mutedColor.copy(alpha = 0.5f),
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
            // Drawn after the hint so the field stacks above it in the Box. The check reads only
            // the value, so an empty placeholder still emits a Text.
            content()
        }
    }
}
