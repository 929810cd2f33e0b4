/*
 * Shows CurrentSessionCard for the current session in the shared statistics state; reading
 * State.value during composition re-runs this item whenever that state changes.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import llc.itdev.incy.ping.StatisticsState

internal class StatisticsCurrentSessionItem(
    private val statsState: State<StatisticsState>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CurrentSessionCard(statsState.value.currentSession)
    }
}
