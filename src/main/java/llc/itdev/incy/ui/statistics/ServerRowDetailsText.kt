package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

/**
 * Renders detailsLabel() unchanged, so an empty string gives an empty Text.
 */
class ServerRowDetailsText(
    private val strings: AppStrings,
) {
    @Composable
    operator fun invoke() {
        Text(strings.detailsLabel())
    }
}
