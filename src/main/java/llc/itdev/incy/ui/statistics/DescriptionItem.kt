/*
 * Shows the routing description from the injected strings as muted 13 sp text inside a lazy-list
 * item.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class DescriptionItem(
    private val strings: AppStrings,
    private val colors: AppColors
) {
    @Composable
    fun LazyItemScope.Content() {
        // Padding is applied only at the bottom, which gives an 8 dp gap before whatever follows
        // this item.
        Text(
            strings.routingDescription(),
            color = colors.textSecondary(), fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 8.dp)
        )
    }
}
