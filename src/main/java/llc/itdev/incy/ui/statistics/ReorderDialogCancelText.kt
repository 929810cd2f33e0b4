package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Shows the cancel label, in the secondary text colour, for a button slot
 * in the reorder dialog.
 */
internal class ReorderDialogCancelText(
    private val labels: AppStrings,
    private val colors: AppColors,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The secondary colour keeps cancel visually quieter than the confirm label beside it.
        Text(labels.cancelLabel(), color = colors.secondaryTextColor())
    }
}
