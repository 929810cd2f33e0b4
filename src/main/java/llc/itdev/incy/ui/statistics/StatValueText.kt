package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AddContentStrings

/**
 * Shows statValue() as plain Text, styled by the surrounding theme.
 */
internal class StatValueText(
    private val labels: AddContentStrings,
) {
    @Composable
    operator fun invoke() {
        Text(labels.statValue())
    }
}
