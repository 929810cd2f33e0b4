/*
 * Draws the same 16 dp content-copy icon as CopyIconOne, tinted with the theme's icon colour, as a
 * composable () -> Unit value.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

class CopyIconTwo(private val theme: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Accessibility services announce the fixed literal "Copy", which does not come from
        // localized strings.
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy",
            modifier = Modifier.size(16.dp),
            tint = theme.iconColor()
        )
    }
}
