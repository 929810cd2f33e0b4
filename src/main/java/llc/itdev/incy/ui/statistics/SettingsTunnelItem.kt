/*
 * Adds the tunnel section to a lazy settings list: a header with a layers icon and one row with a
 * lock icon, the tunnel title and subtitle, and the theme's tunnel accent colour. Tapping the row
 * passes SettingsDestination.TUNNEL to onSelect, leaving navigation to the caller.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

@Composable
fun LazyItemScope.SettingsTunnelItem(
    strings: AppStrings,
    onSelect: (SettingsDestination) -> Unit,
    theme: AppColors
) {
    SettingsSection(
        title = strings.tunnelTitle(),
        icon = Icons.Default.Layers
    ) {
        SettingsItem(
            label = strings.tunnelTitle(),
            subtitle = strings.tunnelSubtitle(),
            onClick = { onSelect(SettingsDestination.TUNNEL) },
            icon = Icons.Default.Lock,
            accentColor = theme.tunnelAccent()
        )
    }
}
