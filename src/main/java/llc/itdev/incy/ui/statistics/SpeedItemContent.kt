/*
 * Renders the speed settings section under the Speed icon, with an AdvancedSettingsColumn as its
 * body. The column receives the navigation callback, colors, app settings and the three toggle
 * states given to this class.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.presentation.theme.AppColors

class SpeedItemContent(
    private val strings: AppStrings,
    private val onSectionSelected: (SettingsDestination) -> Unit,
    private val colors: AppColors,
    private val appSettings: AppSettings,
    private val pingOnLaunchState: State<Boolean>,
    private val pingOnConnectState: State<Boolean>,
    private val autoRefreshState: State<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The column object is rebuilt on each composition and invoked at once with the section
        // content's receiver. The State objects are handed on without reading value, so this level
        // does not subscribe to them.
        SettingsSection(
            strings.speedSectionTitle(),
            Icons.Default.Speed,
            { AdvancedSettingsColumn(
                strings,
                onSectionSelected,
                colors,
                appSettings,
                pingOnLaunchState,
                pingOnConnectState,
                autoRefreshState
            )(this) }
        )
    }
}
