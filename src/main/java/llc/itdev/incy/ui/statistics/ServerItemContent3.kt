/*
 * Supplies the item content for a lazy list of servers: for each index it records whether the
 * scope and index changed, then, unless Compose may skip, wraps a ServerCardContent for
 * servers[index] in a remembered lambda shown through renderSubscriptionServerRowContainer.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.VpnViewModel

class ServerItemContent3(val servers: List<VLESSConfig>, val serverList: List<Any?>, val settings: VpnViewModel, val connectionState: ServersViewModel, val isLastVisible: Boolean, val selectedServer: State<Any?>, val pingState: State<Any?>, val testState: State<Any?>, val pendingAction: MutableState<Any?>, val menuOpen: MutableState<Any?>) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // In Compose's per-parameter flags the scope uses bits 1–2; when the caller left them
        // unset, 2 means same and 4 means different.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // The index uses bits 4–5 in the same way: 16 means same, 32 means different.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skip the item when neither the scope nor the index changed
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val server = servers.get(index)
            composer.startReplaceGroup(1269982907)
            // The first argument marks the final row, e.g. index 4 of a five-entry serverList
            // gives true.
            renderSubscriptionServerRowContainer(index == serverList.lastIndex, rememberComposableLambda(100521355, true, ServerCardContent(server = server,settings = settings,connectionState = connectionState,isLastVisible = isLastVisible, selectedServer = selectedServer, pingState = pingState, testState = testState, pendingAction = pendingAction, menuOpen = menuOpen), composer, 54), composer, 48)
            composer.endReplaceGroup()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
