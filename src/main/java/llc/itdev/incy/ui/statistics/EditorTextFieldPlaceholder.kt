/*
 * Overlays a dimmed 15sp hint behind an editor field while its captured value is empty.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.AppColors

internal class EditorTextFieldPlaceholder(
    private val value: String,
    private val placeholder: String,
    private val colors: AppColors,
) {
    @Composable
    operator fun invoke(content: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.TopStart) {
            // Unlike the text area version, an empty placeholder string skips the Text entirely,
            // so fields with no hint compose nothing extra.
            if (value.isEmpty() && placeholder.isNotEmpty()) {
                Text(
                    placeholder,
                    color = colors.mutedColor.copy(alpha = 0.5f),
                    fontSize = 15.sp
                )
            }
            content()
        }
    }
}
