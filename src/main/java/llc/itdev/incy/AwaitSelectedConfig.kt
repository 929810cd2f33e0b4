/*
 * Suspends until the view model's selected-config flow emits a non-null value, and returns that
 * first config.
 */
package llc.itdev.incy

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.VpnViewModel

suspend fun awaitSelectedConfig(vpnViewModel: VpnViewModel): VLESSConfig =
    vpnViewModel.getSelectedConfig().filterNotNull().first()
