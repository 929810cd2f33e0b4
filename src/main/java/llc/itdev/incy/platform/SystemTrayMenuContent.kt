/*
 * Builds the tray menu: a VPN item whose label, enabled flag and action depend on the current
 * connection state, then an auto-connect checkbox, a show-window item and an exit item. The
 * connection state is read through the State delegate inside the composable, so the menu
 * recomposes when that state changes. The auto-connect flag is a plain Boolean fixed at
 * construction, so the checkbox only changes when a new instance is built.
 */
package llc.itdev.incy.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.window.MenuScope
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.service.VpnController

class SystemTrayMenuContent(
    private val strings: AppStrings,
    private val connectionStateHolder: State<ConnectionState>,
    private val onConnect: () -> Unit,
    private val autoConnectEnabled: Boolean,
    private val onAutoConnectChange: (Boolean) -> Unit,
    private val onShowWindow: () -> Unit,
    private val onExit: () -> Unit
) {

    @Composable
    operator fun MenuScope.invoke() {
        val connectionState by connectionStateHolder
        // Any state other than CONNECTED or DISCONNECTED is shown as "VPN (" plus the enum
        // constant's name plus ")".
        val vpnItemText = when (connectionState) {
            ConnectionState.CONNECTED -> strings.trayDisconnect()
            ConnectionState.DISCONNECTED -> strings.trayConnect()
            else -> "VPN (${connectionState.name})"
        }
        // The VPN item is disabled in every other state, so its click handler's else branch only
        // runs if a click still arrives.
        val vpnItemEnabled =
            connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.DISCONNECTED
        Item(text = vpnItemText, enabled = vpnItemEnabled, onClick = {
            when (connectionState) {
                // Disconnecting goes straight to VpnController, while connecting goes through the
                // injected onConnect callback.
                ConnectionState.CONNECTED -> VpnController.disconnect()
                ConnectionState.DISCONNECTED -> onConnect()
                else -> Unit
            }
        })
        Separator()
        CheckboxItem(strings.trayAutoConnect(), autoConnectEnabled, onCheckedChange = onAutoConnectChange)
        Separator()
        Item(strings.trayShowWindow(), onClick = onShowWindow)
        Item(strings.trayExit(), onClick = onExit)
    }
}
