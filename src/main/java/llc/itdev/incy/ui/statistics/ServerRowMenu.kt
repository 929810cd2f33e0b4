/*
 * Builds the entries of a server row's dropdown from the caller's state and handlers. Favorite
 * toggle and rename always appear, while details, copy link, copy JSON and delete appear only when
 * their handler is non-null. Each click passes the shared expanded state and false to
 * resetFlagState, then calls the action, handing it the row's VLESSConfig where the action takes
 * one. The caller owns expanded and the handlers.
 */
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
    isFavorite: Boolean,
    showCopyJson: Boolean,
    strings: AppStrings,
    colors: AppColors,
    expanded: MutableState<Boolean>,
    onToggleFavorite: () -> Unit,
    onRename: () -> Unit,
    onDetails: ((VLESSConfig) -> Unit)?,
    onCopyJson: ((VLESSConfig) -> Unit)?,
    onCopyLink: ((VLESSConfig) -> Unit)?,
    onDelete: (() -> Unit)?
) {
    // The favorite and rename handlers take no server argument, so the caller's lambdas must
    // already be bound to this row.
    val dismissThenToggleFavorite = { resetFlagState(expanded, false); onToggleFavorite() }
    val dismissThenRename = { resetFlagState(expanded, false); onRename() }
    // Does nothing, and leaves the menu open, when onDetails is null; the item is only added when it
    // is non-null.
    val dismissThenDetails = {
        onDetails?.let { detailsAction ->
            resetFlagState(expanded, false)
            detailsAction(server)
        }
    }
    // These take the handler as a parameter so each call site can pass the value its own null
    // check smart-casts to non-null, instead of checking again inside.
    val dismissThenCopyLink = { copyLinkAction: (VLESSConfig) -> Unit ->
        resetFlagState(expanded, false)
        copyLinkAction(server)
    }
    val dismissThenCopyJson = { copyJsonAction: (VLESSConfig) -> Unit ->
        resetFlagState(expanded, false)
        copyJsonAction(server)
    }
    val dismissThenDelete = { deleteAction: () -> Unit ->
        resetFlagState(expanded, false)
        deleteAction()
    }
    // Both the label and the icon are chosen from isFavorite, so they always match the favorite
    // state passed in.
    DropdownMenuItem(
        text = { ServerRowFavoriteText(isFavorite, strings)() },
        onClick = dismissThenToggleFavorite,
        leadingIcon = { ServerRowFavoriteIcon(isFavorite)() }
    )
    DropdownMenuItem(
        text = { ServerRowRenameText(strings)() },
        onClick = dismissThenRename,
        leadingIcon = { ServersScreenSingletons.speedIcon() }
    )
    if (onDetails != null) {
        DropdownMenuItem(
            text = { ServerRowDetailsText(strings)() },
            onClick = { dismissThenDetails() },
            leadingIcon = { ServersScreenSingletons.infoIcon() }
        )
    }
    if (onCopyLink != null) {
        DropdownMenuItem(
            text = { ServerRowCopyLinkText(strings)() },
            onClick = { dismissThenCopyLink(onCopyLink) },
            leadingIcon = { ServersScreenSingletons.copyIconAlt() }
        )
    }
    // Copy JSON needs both the row flag and a handler; the divider is drawn only together with this
    // item.
    if (showCopyJson && onCopyJson != null) {
        HorizontalDivider()
        DropdownMenuItem(
            text = { ServersScreenSingletons.copyJsonText() },
            onClick = { dismissThenCopyJson(onCopyJson) },
            leadingIcon = { ServersScreenSingletons.copyIcon() }
        )
    }
    // Delete comes last behind its own divider; when copy JSON is also shown, each of these two
    // trailing entries gets a separate divider.
    if (onDelete != null) {
        HorizontalDivider()
        // The label receives colors, and the icon is drawn in colors.error, setting this
        // destructive entry apart.
        DropdownMenuItem(
            text = { ServerRowDeleteLabel(strings, colors) },
            onClick = { dismissThenDelete(onDelete) },
            leadingIcon = { ServerRowDeleteIcon(colors) }
        )
    }
}
