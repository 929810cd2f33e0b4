/*
 * Composable that draws the action label from the string set as 13sp text in the theme's content
 * color, for use as a row's content.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class RowLabelContent(
    private val labels: AppStrings,
    private val theme: AppColors,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = labels.updateLabel(),
            color = theme.contentColor(),
            fontSize = 13.sp,
        )
    }
}
