/*
 * Draws a 14 dp check mark tinted with colors.iconColor(). The class implements the composable
 * function type, so an instance can fill any @Composable () -> Unit slot.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

class CheckIconContent(
    private val colors: AppColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The null content description leaves this icon unlabeled for screen readers.
        Icon(
            Icons.Default.Check,
            null,
            Modifier.size(14.dp),
            colors.iconColor()
        )
    }
}
