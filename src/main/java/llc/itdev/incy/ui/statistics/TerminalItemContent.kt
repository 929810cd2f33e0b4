/*
 * Renders the terminal settings section with a single item that opens the tunnel logs. Clicking it
 * calls onSectionSelected with TUNNEL_LOGS and leaves navigation to the caller.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

class TerminalItemContent(
    private val strings: AppStrings,
    private val onSectionSelected: (SettingsDestination) -> Unit,
    private val colors: AppColors,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SettingsSection(strings.terminalSectionTitle(), Icons.Default.Terminal) {
            // The item repeats the section's Terminal icon but tints it with
            // colors.logsIconColor(), so the logs entry can be colored apart from other icons.
            SettingsItem(
                title = strings.tunnelLogsTitle(),
                subtitle = strings.tunnelLogsSubtitle(),
                onClick = { onSectionSelected(SettingsDestination.TUNNEL_LOGS) },
                icon = Icons.Default.Terminal,
                iconTint = colors.logsIconColor()
            )
        }
    }
}
