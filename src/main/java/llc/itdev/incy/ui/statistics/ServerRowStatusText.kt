package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

/**
 * Shows removeFromFavoritesLabel() when highlighted and addToFavoritesLabel() otherwise.
 */
class ServerRowStatusText(
    private val highlighted: Boolean,
    private val server: AppStrings,
) {
    @Composable
    operator fun invoke() {
        Text(if (highlighted) server.removeFromFavoritesLabel() else server.addToFavoritesLabel())
    }
}
