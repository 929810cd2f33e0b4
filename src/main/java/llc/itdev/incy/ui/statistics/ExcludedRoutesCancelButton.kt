/*
 * Renders a text button that calls onCancel when pressed, shown with the cancel label in the
 * palette's button colour.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class ExcludedRoutesCancelButton(
    private val onCancel: () -> Unit,
    private val labels: AppStrings,
    private val palette: AppColors
) {
    @Composable operator fun invoke() {
        // onCancel is passed unchanged, so no remembered wrapper is needed.
        TextButton(onClick = onCancel) { Text(labels.cancelLabel(), color = palette.buttonColor()) }
    }
}
