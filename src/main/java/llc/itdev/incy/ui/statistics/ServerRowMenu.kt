package llc.itdev.incy.ui.statistics

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.domain.model.VLESSConfig

// Menu entries for a server row; every entry closes the menu before running its action.
@Composable
internal fun ServerRowMenu(
    server: VLESSConfig,
    highlighted: Boolean,
    deletable: Boolean,
    strings: AppStrings,
    colors: AppColors,
    expanded: MutableState<Boolean>,
    onSelect: () -> Unit,
    onRename: () -> Unit,
    onEdit: ((VLESSConfig) -> Unit)?,
    onDelete: ((VLESSConfig) -> Unit)?,
    onShare: ((VLESSConfig) -> Unit)?,
    onClose: (() -> Unit)?
) {
    // The expanded flag is reset before each action, so the menu is already closed when the
    // callback runs.
    val dismissThenSelect = { resetFlagState(expanded, false); onSelect() }
    val dismissThenRename = { resetFlagState(expanded, false); onRename() }
    // Does nothing, and leaves the menu open, when onEdit is null; the item is only added when it
    // is non-null.
    val dismissThenEdit = {
        onEdit?.let { editAction ->
            resetFlagState(expanded, false)
            editAction(server)
        }
    }
    // Takes the callback as an argument so the caller passes the value smart-cast to non-null
    // inside its if-check; the captured nullable parameter cannot be invoked directly.
    val dismissThenShare = { shareAction: (VLESSConfig) -> Unit ->
        resetFlagState(expanded, false)
        shareAction(server)
    }
    val dismissThenDelete = { deleteAction: (VLESSConfig) -> Unit ->
        resetFlagState(expanded, false)
        deleteAction(server)
    }
    val dismissThenClose = { closeAction: () -> Unit ->
        resetFlagState(expanded, false)
        closeAction()
    }
    DropdownMenuItem(
        text = { ServerRowStatusText(highlighted, strings)() },
        onClick = dismissThenSelect,
        leadingIcon = { ServerRowFavoriteIcon(highlighted)() }
    )
    DropdownMenuItem(
        text = { ServerRowAddressText(strings)() },
        onClick = dismissThenRename,
        leadingIcon = { ServersScreenSingletons.speedIcon() }
    )
    if (onEdit != null) {
        DropdownMenuItem(
            text = { ServerRowNameText(strings)() },
            onClick = { dismissThenEdit() },
            leadingIcon = { ServersScreenSingletons.infoIcon() }
        )
    }
    if (onShare != null) {
        DropdownMenuItem(
            text = { ServerRowProtocolText(strings)() },
            onClick = { dismissThenShare(onShare) },
            leadingIcon = { ServersScreenSingletons.copyIconAlt() }
        )
    }
    // Delete needs both the row flag and a handler; the divider is drawn only together with this
    // item.
    if (deletable && onDelete != null) {
        HorizontalDivider()
        DropdownMenuItem(
            text = { ServersScreenSingletons.copyJsonText() },
            onClick = { dismissThenDelete(onDelete) },
            leadingIcon = { ServersScreenSingletons.copyIcon() }
        )
    }
    if (onClose != null) {
        HorizontalDivider()
        DropdownMenuItem(
            text = { ServerRowLabel(strings, colors) },
            onClick = { dismissThenClose(onClose) },
            leadingIcon = { ServerRowDeleteIcon(colors) }
        )
    }
}
