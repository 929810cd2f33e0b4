package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Fixed 16 dp delete icon tinted with colors.errorColor(). Its contentDescription is null, so accessibility
 * services skip it.
 */
class DeleteIconContent(
    private val colors: AppColors,
) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Delete, null, Modifier.size(16.dp), tint = colors.errorColor())
    }
}
