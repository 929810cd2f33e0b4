/*
 * Renders one routing profile as a card row with three parts: a circular selection marker, a
 * weighted text column (name, optional description, tags), and an overflow button with a dropdown
 * menu. The caller passes the selection flag in rather than it being read from the profile. That
 * one flag drives the marker colour, the check icon and the status badge together. The menu's open
 * state is the caller-supplied MutableState, so the caller owns it and it outlives recompositions
 * of this content. Every menu item first writes false to that state and then invokes its own
 * callback. The function is an extension on ColumnScope, so it can only be called inside a
 * Column's content.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.domain.model.RoutingProfile

/** Card row of a routing profile: selection marker, name and tags, and the actions menu. */
@Composable
internal fun ColumnScope.RoutingProfileCardContent(
    profile: RoutingProfile,
    isSelected: Boolean,
    colors: AppColors,
    strings: AppStrings,
    menuExpanded: MutableState<Boolean>,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
    onSelect: () -> Unit,
) {
    // The 16 dp padding applies on all sides. Vertical centring keeps the 24 dp marker and the
    // menu button level with the middle of the text column, whether it holds one text line or two
    // plus the tag row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The selection marker is a 24 dp filled circle, accent when selected and the inactive
        // colour otherwise. Only the selected state draws a check inside it.
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(
                    color = if (isSelected) colors.accent() else colors.inactive(),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            if (isSelected) {
                // A 16 dp check inside the 24 dp circle leaves a 4 dp margin on every side. The
                // null contentDescription marks it as decorative for accessibility services.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.textColor()
                )
            }
        }
        Spacer(modifier = Modifier.width(16.dp))
        // weight(1f) gives this column all the width left after the marker, the 16 dp spacer and
        // the menu button. Long names are therefore cut by maxLines instead of pushing the button
        // out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = profile.name,
                color = colors.textColor(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
            // An empty description adds neither a Text nor its 2 dp top gap, so the tag row moves
            // up under the name.
            if (profile.description.isNotEmpty()) {
                Text(
                    text = profile.description,
                    color = colors.secondaryText(),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp),
                    maxLines = 1
                )
            }
            // The status badge is always first in this row. The default tag and then the sync icon
            // follow only when their conditions hold, each 6 dp apart.
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The badge gets the same isSelected flag as the marker, so both always reflect
                // one value.
                RoutingStatusBadge(active = isSelected)
                if (profile.isDefault()) {
                    // The background reuses the label's own secondary colour at 15% alpha, with 4
                    // dp rounded corners.
                    Box(
                        modifier = Modifier
                            .background(
                                color = colors.secondaryText().copy(alpha = 0.15f),
                                shape = RoundedCornerShape(4.dp)
                            )
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = strings.tagDefault(),
                            color = colors.secondaryText(),
                            fontSize = 10.sp
                        )
                    }
                }
                // The sync icon appears only for a profile that auto-updates from its source. It
                // adds no text, so the row's height does not change.
                if (profile.isAutoUpdate) {
                    Icon(
                        imageVector = Icons.Default.Sync,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.accent()
                    )
                }
            }
        }
        // This Box is the anchor that positions the DropdownMenu at the overflow button.
        Box {
            // The button only sets the shared state to true. Whether the menu shows is decided by
            // reading that state below.
            IconButton(
                onClick = { menuExpanded.value = true }
            ) {
                Icon(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = null,
                    tint = colors.textColor()
                )
            }
            // The menu is shown whenever menuExpanded.value is true. A dismiss, such as a tap
            // outside, sets it back to false.
            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = { menuExpanded.value = false }
            ) {
                // The state is cleared before the callback, so the menu is already closed when
                // onEdit runs.
                DropdownMenuItem(
                    text = { Text(strings.menuEdit(), color = colors.textColor()) },
                    leadingIcon = {
                        Icon(Icons.Default.Edit, null, tint = colors.textColor())
                    },
                    onClick = { menuExpanded.value = false; onEdit() }
                )
                DropdownMenuItem(
                    text = { Text(strings.menuDuplicate(), color = colors.textColor()) },
                    leadingIcon = {
                        Icon(Icons.Default.ContentCopy, null, tint = colors.textColor())
                    },
                    onClick = { menuExpanded.value = false; onDuplicate() }
                )
                // Delete is tinted with the urgent colour, both text and icon, unlike the other
                // items.
                DropdownMenuItem(
                    text = { Text(strings.menuDelete(), color = colors.urgent()) },
                    leadingIcon = {
                        Icon(Icons.Default.Delete, null, tint = colors.urgent())
                    },
                    onClick = { menuExpanded.value = false; onDelete() }
                )
                // This item is offered even when the profile is already selected; onSelect is then
                // simply called again.
                DropdownMenuItem(
                    text = { Text(strings.menuSetActive(), color = colors.accent()) },
                    leadingIcon = {
                        Icon(Icons.Default.Check, null, tint = colors.accent())
                    },
                    onClick = { menuExpanded.value = false; onSelect() }
                )
            }
        }
    }
}
