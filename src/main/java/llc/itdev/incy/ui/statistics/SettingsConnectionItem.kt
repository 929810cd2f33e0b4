/*
 * Adds the connection section to a lazy settings list: a header with a Wi-Fi icon holding one
 * tappable row. The row does not navigate by itself; tapping it passes
 * SettingsDestination.CONNECTION to the caller's onSelect.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

@Composable
fun LazyItemScope.SettingsConnectionItem(
    strings: AppStrings,
    onSelect: (SettingsDestination) -> Unit,
    theme: AppColors
) {
    SettingsSection(
        title = strings.connectionTitle(),
        icon = Icons.Default.Wifi
    ) {
        // The row uses the section title as its label and takes its accent colour from the theme.
        SettingsItem(
            label = strings.connectionTitle(),
            subtitle = strings.connectionSubtitle(),
            onClick = { onSelect(SettingsDestination.CONNECTION) },
            icon = Icons.Default.Wifi,
            accentColor = theme.connectionAccent()
        )
    }
}
