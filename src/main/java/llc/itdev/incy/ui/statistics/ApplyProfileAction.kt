/*
 * Copies the profile with the current geoip and geosite URL text, applies it through the view model and
 * downloads its geo files, with isDownloading raised while the suspend calls run.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.MutableState
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.ping.RoutingViewModel

internal class ApplyProfileAction(
    private val routingViewModel: RoutingViewModel,
    private val profile: RoutingProfile,
    private val isDownloading: MutableState<Boolean>,
    private val geoIpUrl: MutableState<String>,
    private val geoSiteUrl: MutableState<String>,
) {
    suspend operator fun invoke() {
        isDownloading.value = true
        val updatedProfile = profile.copy(
            geoIpUrl = geoIpUrl.value,
            geoSiteUrl = geoSiteUrl.value,
        )
        // Unlike SaveProfileAction, no restart is requested; the geo files are downloaded.
        routingViewModel.applyProfile(updatedProfile)
        routingViewModel.updateAssets(updatedProfile)
        isDownloading.value = false
    }
}
