/*
 * Shows the server config card as a lazy list item, reading the current connection status and the
 * possibly null config from state.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig

@Composable
internal fun LazyItemScope.ServerConfigItem(
    statusState: State<ConnectionState>,
    configState: State<VLESSConfig?>
) {
    ServerConfigCard(statusState.value, configState.value)
}
