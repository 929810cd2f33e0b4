/*
 * Renders one lazy-list item as a settings section titled by coreTitle with a hub icon. Its body is
 * an AdvancedSettingsSliderColumn that receives the same strings, settings, colors and three
 * integer states that were handed to the constructor.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Hub
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.AppSettings

internal class HubItemContent(
    private val strings: AppStrings,
    private val preferences: AppSettings,
    private val colors: AppColors,
    private val timeoutSeconds: State<Int>,
    private val tcpMaxConnections: State<Int>,
    private val udpMaxConnections: State<Int>
)
{
    @Composable
    operator fun invoke(scope: LazyItemScope)
    {
        SettingsSection(strings.coreTitle(), Icons.Default.Hub, {
            // The three states are passed by position, so reordering the constructor arguments
            // changes which state reaches which parameter of the slider column.
            AdvancedSettingsSliderColumn(strings, preferences, colors, timeoutSeconds, tcpMaxConnections, udpMaxConnections)(this)
        })
    }
}
