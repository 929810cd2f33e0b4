package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AddContentStrings

/**
 * Renders dh() unchanged, so an empty string gives an empty Text.
 */
class ServerRowNameText(
    private val server: AddContentStrings,
) {
    @Composable
    operator fun invoke() {
        Text(server.dh())
    }
}
