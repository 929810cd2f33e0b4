package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

/**
 * Renders copyLinkLabel() unchanged, with no formatting or fallback for empty text.
 */
class ServerRowCopyLinkText(
    private val strings: AppStrings,
) {
    @Composable
    operator fun invoke() {
        Text(strings.copyLinkLabel())
    }
}
