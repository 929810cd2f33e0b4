/*
 * Draws a small delete icon tinted with the theme's error colour, as an object that fits any
 * `@Composable () -> Unit` slot; the null content description leaves it without a spoken label of
 * its own.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

internal class MenuDeleteIcon(
    private val colors: AppColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            Icons.Default.Delete,
            null,
            Modifier.size(18.dp),
            colors.errorColor()
        )
    }
}
