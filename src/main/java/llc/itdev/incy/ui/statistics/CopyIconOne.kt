/*
 * Draws a 16 dp content-copy icon tinted with the theme's icon colour. The class is itself a
 * composable () -> Unit, usable wherever icon content is expected.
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

class CopyIconOne(private val theme: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label "Copy" is a fixed literal, not taken from localized strings.
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy",
            modifier = Modifier.size(16.dp),
            tint = theme.iconColor()
        )
    }
}
