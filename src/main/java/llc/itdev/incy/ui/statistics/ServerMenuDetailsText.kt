package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

/**
 * Shows the string from detailsLabel() as-is, with no styling or truncation.
 */
@Composable
fun ServerMenuDetailsText(strings: AppStrings) {
    Text(strings.detailsLabel())
}
