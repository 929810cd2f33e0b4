/*
 * Shows the cancel label in medium weight for a row-scoped dialog button slot. It is the lighter
 * counterpart of the semi-bold apply text.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import llc.itdev.incy.presentation.strings.AppStrings

internal class SettingsDialogMediumText(
    private val labels: AppStrings,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(labels.cancelLabel(), fontWeight = FontWeight.Medium)
    }
}
