/*
 * Shows the edit, delete and select buttons as a lazy list item, passing each callback through
 * unchanged.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ActionButtonsItem(
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSelect: () -> Unit
) {
    ActionButtons(onEdit, onDelete, onSelect)
}
