/*
 * Renders one line of text: the active label from strings when active is true, and the inactive
 * label otherwise.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

@Composable
internal fun ActiveStatusText(active: Boolean, strings: AppStrings) {
    Text(if (active) strings.activeLabel else strings.inactiveLabel)
}
