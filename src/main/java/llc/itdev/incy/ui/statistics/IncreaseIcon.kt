/*
 * Draws a 16 dp plus icon labeled "Increase" and tinted with colors.iconColor(). It matches
 * DecreaseIcon in size and tint and differs only in glyph and label.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

class IncreaseIcon(
    private val colors: AppColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The tint is fetched from colors on every composition, not stored when the object is
        // built.
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Increase",
            modifier = Modifier.size(16.dp),
            tint = colors.iconColor()
        )
    }
}
