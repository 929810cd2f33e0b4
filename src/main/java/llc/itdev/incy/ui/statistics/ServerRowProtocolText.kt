package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

/**
 * Renders B() unchanged, with no formatting or fallback for empty text.
 */
class ServerRowProtocolText(
    private val server: AppStrings,
) {
    @Composable
    operator fun invoke() {
        Text(server.copyLinkLabel())
    }
}
