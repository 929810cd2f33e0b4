/*
 * Renders the confirm label for a row-scoped button slot. The colour depends on `enabled`, which
 * is fixed when the object is built, so a changed flag needs a new instance.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class ReorderDialogConfirmText(
    private val labels: AppStrings,
    private val enabled: Boolean,
    private val colors: AppColors,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // With `enabled` true the label uses the accent colour; with it false the label is muted.
        Text(
            labels.confirmLabel(),
            color = if (enabled) colors.accentColor() else colors.mutedColor()
        )
    }
}
