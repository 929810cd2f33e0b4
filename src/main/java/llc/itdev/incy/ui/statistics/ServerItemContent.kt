/*
 * Draws the header of a collapsible server group, passing ServerListCardHeader the config count,
 * the expanded flag and two toggle callbacks.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import llc.itdev.incy.domain.model.VLESSConfig

internal class ServerItemContent(
    private val configs: List<VLESSConfig>,
    private val expanded: Boolean,
    private val onToggle: () -> Unit,
    private val expandedState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val count = configs.size
        // Sets the state to the inverse of the value captured for this composition
        val onToggleClick = remember(expanded) {
            { expandedState.value = !expanded }
        }

        // The header gets expanded and its negation as separate arguments.
        ServerListCardHeader(count, expanded, !expanded, onToggleClick, onToggle)
    }
}
