/*
 * Fills a dropdown menu with an edit item and a delete item, separated by a divider. Each click
 * first sets the shared expanded state to false through setMenuExpanded, then runs the caller's
 * action. The click lambdas are remembered per action, so they are rebuilt only when that action
 * instance changes.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class SubscriptionMenuContent(
    private val editAction: () -> Unit,
    private val deleteAction: () -> Unit,
    private val strings: AppStrings,
    private val expandedState: MutableState<Boolean>,
    private val colors: AppColors,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The key is `editAction` alone, so the remembered lambda keeps the `expandedState` it
        // first captured until `editAction` changes.
        val onEditClick = remember(editAction) {
            {
                closeMenuAndEdit(
                    editAction,
                    expandedState
                )
            }
        }
        DropdownMenuItem(
            text = { MenuEditText(strings)() },
            onClick = onEditClick,
            leadingIcon = ServersScreenComposables.editIcon(),
        )
        HorizontalDivider()
        // Same keying as the edit click: only a new `deleteAction` rebuilds this lambda.
        val onDeleteClick = remember(deleteAction) {
            {
                closeMenuAndDelete(
                    deleteAction,
                    expandedState
                )
            }
        }
        // The text and icon both use the error colour, which sets delete apart from edit.
        DropdownMenuItem(
            text = { MenuDeleteText(strings, colors)() },
            onClick = onDeleteClick,
            leadingIcon = { MenuDeleteIcon(colors)() },
        )
    }

    private fun closeMenuAndEdit(
        action: () -> Unit,
        expanded: MutableState<Boolean>,
    ) {
        // The menu is marked closed before the action runs, so it stays closed even if the action
        // throws.
        setMenuExpanded(expanded, false)
        action()
    }

    private fun closeMenuAndDelete(
        action: () -> Unit,
        expanded: MutableState<Boolean>,
    ) {
        // The order matches the edit path: collapse first, then delete.
        setMenuExpanded(expanded, false)
        action()
    }
}
