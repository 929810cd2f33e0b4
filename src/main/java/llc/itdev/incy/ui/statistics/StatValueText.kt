package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

/**
 * Shows noDataLabel() as plain Text, styled by the surrounding theme.
 */
internal class StatValueText(
    private val labels: AppStrings,
) {
    @Composable
    operator fun invoke() {
        Text(labels.noDataLabel())
    }
}
