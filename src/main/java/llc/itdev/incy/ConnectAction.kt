/*
 * Forwards a connect request for the given config to the view model.
 */
package llc.itdev.incy

import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.VpnViewModel

suspend fun connectAction(
    vpnViewModel: VpnViewModel,
    vlessConfig: VLESSConfig,
) {
    vpnViewModel.connect(vlessConfig)
}
