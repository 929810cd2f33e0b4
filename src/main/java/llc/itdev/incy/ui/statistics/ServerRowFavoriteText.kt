/*
 * Supplies the favourite toggle's menu label as a callable composable object.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

/**
 * Shows removeFromFavoritesLabel() when isFavorite and addToFavoritesLabel() otherwise.
 */
class ServerRowFavoriteText(
    private val isFavorite: Boolean,
    private val strings: AppStrings,
) {
    @Composable
    operator fun invoke() {
        // isFavorite is fixed per instance, so ServerMenuFavoriteText builds a new one on each
        // composition to follow toggles.
        Text(if (isFavorite) strings.removeFromFavoritesLabel() else strings.addToFavoritesLabel())
    }
}
