/*
 * Draws the header row above the app list. On the left is a count of selected apps, and on the
 * right are an optional clear-selection link and a refresh button. Clearing goes through
 * AppSettings by storing an empty selection. Refresh only bumps a shared integer counter, and
 * whatever observes refreshCount decides what reloading means. The clear link is shown only while
 * the selection list is non-empty.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.presentation.theme.AppColors

@Composable
fun LazyItemScope.AppListHeaderRow(
    strings: AppStrings,
    theme: AppColors,
    selectedApps: State<List<String>>,
    appSelector: AppSettings,
    refreshCount: MutableState<Int>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The localized format is filled by a plain text replace of "%d", not by String.format.
        // Every "%d" occurrence is replaced and any other specifier stays literal; for example,
        // "%d selected" with three apps gives "3 selected".
        Text(
            text = strings.selectedCountFormat().replace(
                "%d",
                selectedApps.getStringList().size.toString()
            ),
            color = theme.textColor(),
            fontSize = 13.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (selectedApps.getStringList().isNotEmpty()) {
                Text(
                    text = strings.clearSelectionLabel(),
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { appSelector.clearSelection() }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = theme.secondaryColor(),
                    fontSize = 12.sp,
                )
            }
            // Clip comes before clickable so the ripple follows the rounded corners, and padding
            // comes after so the touch area includes the padding.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { refreshCount.incrementRefreshCount() }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon has no content description; the neighbouring refresh label carries the
                // text.
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = theme.secondaryColor()
                )
                Text(
                    text = strings.refreshLabel(),
                    color = theme.secondaryColor(),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Each tap adds one, so 4 becomes 5; nothing here resets the counter.
 */
private fun MutableState<Int>.incrementRefreshCount() {
    setCount(this.getCount() + 1)
}

private fun AppSettings.clearSelection() {
    setSelectedPackages(emptyList())
}
