/*
 * Renders a full-width row of two outlined buttons inside a lazy list item: one calls
 * actions.refresh() and the other calls actions.reset() when tapped. The theme, actions and
 * strings come from the constructor, and the row is drawn by calling the instance as a composable
 * function.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.StatisticsActions

internal class StatisticsActionRow(
    private val theme: AppColors,
    private val actions: StatisticsActions,
    private val strings: AppStrings
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Both buttons take weight 1f, so they split the width left after the 12 dp gap
            // equally.
            OutlinedButton(
                onClick = { actions.refresh() },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = theme.textColor())
            ) {
                Text(strings.refreshLabel())
            }
            // The reset text uses a fixed color literal instead of a theme color, so it stays the
            // same when the theme changes.
            OutlinedButton(
                onClick = { actions.reset() },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFE57373))
            ) {
                Text(strings.resetLabel())
            }
        }
    }
}
