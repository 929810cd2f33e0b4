/*
 * Adds two entries to a dropdown menu column: a favourite toggle whose icon reflects isFavorite,
 * and a details entry. Both collapse the shared expanded state before invoking their callback.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import llc.itdev.incy.presentation.strings.AppStrings

@Composable
fun ColumnScope.ServerMenuContent(
    onToggleFavorite: () -> Unit,
    onDetails: () -> Unit,
    isFavorite: Boolean,
    strings: AppStrings,
    expanded: MutableState<Boolean>,
) {
    // Each onClick is remembered keyed only on its callback, so the lambda is rebuilt when that
    // callback changes and otherwise reused across recompositions.
    DropdownMenuItem(
        text = { ServerMenuFavoriteText(isFavorite, strings) },
        onClick = remember(onToggleFavorite) {
            {
                // Collapse first, so the menu is already dismissed when onToggleFavorite runs.
                expanded.setExpanded(false)
                onToggleFavorite()
            }
        },
        leadingIcon = { FavoriteIconContent(isFavorite) },
    )

    DropdownMenuItem(
        text = { ServerMenuDetailsText(strings) },
        onClick = remember(onDetails) {
            {
                expanded.setExpanded(false)
                onDetails()
            }
        },
        leadingIcon = ServerMenuIcons.detailsIcon,
    )
}
