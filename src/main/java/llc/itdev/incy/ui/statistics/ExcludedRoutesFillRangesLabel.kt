/*
 * Draws the fill-private-ranges label as small 11 sp text in the palette's primary colour.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class ExcludedRoutesFillRangesLabel(private val labels: AppStrings, private val palette: AppColors) {
    /**
     * As a RowScope extension, this operator can be invoked only from inside a Row's content
     * lambda.
     */
    @Composable operator fun RowScope.invoke() {
        Text(labels.fillPrivateRangesLabel(), color = palette.primaryColor(), fontSize = 11.sp)
    }
}
