/*
 * Draws a 16 dp minus icon tinted with colors.iconColor(). As an object of the composable function
 * type, it can be passed wherever a @Composable () -> Unit is expected.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

class DecreaseIcon(
    private val colors: AppColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Labeled "Decrease" for screen readers, unlike the unlabeled check icon.
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = "Decrease",
            modifier = Modifier.size(16.dp),
            tint = colors.iconColor()
        )
    }
}
