package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

/**
 * Renders w() unchanged, with no formatting or fallback for empty text.
 */
class ServerRowAddressText(
    private val server: AppStrings,
) {
    @Composable
    operator fun invoke() {
        Text(server.renameLabel())
    }
}
