/*
 * Draws a plus icon tinted with the accent color and no content description, so it has no spoken
 * label of its own.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.theme.AppColors

internal class AddIcon(
    private val colors: AppColors
) {
    @Composable
    fun Content() {
        Icon(Icons.Default.Add, null, tint = colors.accent())
    }
}
