/*
 * Lazy list item that shows LastConnectionCard with the last connection's name and time from the
 * shared statistics state.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import llc.itdev.incy.ping.StatisticsState

internal class StatisticsLastConnectionItem(
    private val statsState: State<StatisticsState>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Precondition: lastConnectionName must be non-null here, because !! throws
        // NullPointerException otherwise.
        val name = statsState.value.lastConnectionName!!
        LastConnectionCard(
            name = name,
            time = statsState.value.lastConnectionTime
        )
    }
}
