package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import llc.itdev.incy.presentation.strings.AppStrings

/**
 * Both items share one expanded state, and each click collapses the menu before running its own
 * action.
 */
@Composable
fun ColumnScope.ServerMenuContent(
    firstAction: () -> Unit,
    secondAction: () -> Unit,
    isFavorite: Boolean,
    server: AppStrings,
    expanded: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { ServerTitleContent(isFavorite, server) },
        onClick = remember(firstAction) {
            {
                // Collapse first, so the menu is already dismissed when firstAction runs.
                expanded.setExpanded(false)
                firstAction()
            }
        },
        leadingIcon = { FavoriteIconContent(isFavorite) },
    )

    DropdownMenuItem(
        text = { ServerTextContent(server) },
        onClick = remember(secondAction) {
            {
                expanded.setExpanded(false)
                secondAction()
            }
        },
        leadingIcon = ServerMenuIcons.secondaryItemIcon,
    )
}
