package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AddContentStrings

/**
 * Shows O() when highlighted and N() otherwise.
 */
class ServerRowStatusText(
    private val highlighted: Boolean,
    private val server: AddContentStrings,
) {
    @Composable
    operator fun invoke() {
        Text(if (highlighted) server.O() else server.N())
    }
}
