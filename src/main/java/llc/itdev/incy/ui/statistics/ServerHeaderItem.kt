/*
 * Shows the connection status header as a lazy list item, built from the current session, the
 * elapsed value and whether the status reports connected.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.Session

@Composable
internal fun LazyItemScope.ServerHeaderItem(
    infoState: State<Session?>,
    elapsedState: State<Long>,
    statusState: State<ConnectionState>
) {
    ConnectionStatusHeader(infoState.value, elapsedState.value, statusState.value.isConnected())
}
