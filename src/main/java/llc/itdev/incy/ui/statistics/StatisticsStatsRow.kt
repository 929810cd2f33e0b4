/*
 * Renders a full-width row of two equal-width QuickStatCard tiles for total duration and average
 * speed. Both values are read from the shared State<StatisticsState> during composition, so the
 * row recomposes when that state changes. The tile titles come from AppStrings.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.util.DurationFormatter
import llc.itdev.incy.ping.StatisticsState

internal class StatisticsStatsRow(
    private val strings: AppStrings,
    private val colors: AppColors,
    private val statsState: State<StatisticsState>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The duration tile uses the theme's primary color, and DurationFormatter.format turns
            // totalDuration into its displayed text.
            QuickStatCard(
                icon = Icons.Default.Timer,
                title = strings.durationLabel(),
                value = DurationFormatter.format(statsState.value.totalDuration),
                color = colors.primaryColor(),
                modifier = Modifier.weight(1f)
            )
            // Speed is shown as averageSpeed.toString() with no unit or rounding, and with a fixed
            // color literal instead of a theme color.
            QuickStatCard(
                icon = Icons.Default.Speed,
                title = strings.speedLabel(),
                value = statsState.value.averageSpeed.toString(),
                color = Color(0xFF4CAF50),
                modifier = Modifier.weight(1f)
            )
        }
    }
}
