/*
 * Adds a settings entry titled with the ping title and a link icon, whose content is the ping URL
 * editor with its presets, which saves the URL to [settings].
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

@Composable
fun LazyItemScope.PingUrlLinkRow(
    strings: AppStrings,
    colors: AppColors,
    settings: llc.itdev.incy.ping.AppSettings,
) {
    settingsLink(strings.pingUrlTitle, Icons.Default.Link) {
        PingPresetsColumn(colors, strings, settings)
    }
}
