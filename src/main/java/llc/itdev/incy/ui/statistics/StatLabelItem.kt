/*
 * Draws the small uppercase caption for the statistics total as a lazy-list item, in the theme's
 * muted color.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class StatLabelItem(
    private val labels: AppStrings,
    private val theme: AppColors,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The label is uppercased at composition, so AppStrings can supply it in any letter case.
        Text(
            text = labels.totalLabel().uppercase(),
            color = theme.mutedColor(),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.5.sp,
            modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 2.dp),
        )
    }
}
