/*
 * Copies the profile with the edited geoip and geosite URLs, applies it with a restart, and then updates
 * assets only if that apply succeeded and the profile needs it.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.MutableState
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.ping.RoutingViewModel

internal class SaveProfileAction(
    private val profile: RoutingProfile,
    private val routingViewModel: RoutingViewModel,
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
        // A failed Result counts as false, so no asset update follows it.
        val updateOk = routingViewModel
            .applyProfile(updatedProfile, autoStart = true)
            .getOrDefault(false)
        if (updateOk && updatedProfile.hasAssets()) {
            try {
                routingViewModel.updateAssets(updatedProfile)
            } catch (e: Exception) {
                // a failed asset update does not undo the applied profile
            }
        }
        // The flag is cleared after the asset update, so the download shows until the files are in.
        isDownloading.value = false
    }
}
