package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

/**
 * Renders renameLabel() unchanged, with no formatting or fallback for empty text.
 */
class ServerRowRenameText(
    private val strings: AppStrings,
) {
    @Composable
    operator fun invoke() {
        Text(strings.renameLabel())
    }
}
