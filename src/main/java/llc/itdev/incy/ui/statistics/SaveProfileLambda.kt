/*
 * Copies the profile with the edited geoip and geosite URLs, applies it with a restart, and then updates
 * assets only if that apply succeeded and the profile needs it.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.MutableState
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.ping.RoutingViewModel

internal class SaveProfileLambda(
    private val profile: RoutingProfile,
    private val repository: RoutingViewModel,
    private val savingFlag: MutableState<Boolean>,
    private val firstText: MutableState<String>,
    private val secondText: MutableState<String>,
) {
    suspend operator fun invoke() {
        savingFlag.value = true
        val updatedProfile = profile.copy(
            geoIpUrl = firstText.value,
            geoSiteUrl = secondText.value,
        )
        // A failed Result counts as false, so no asset update follows it.
        val updateOk = repository
            .applyProfile(updatedProfile, autoStart = true)
            .getOrDefault(false)
        if (updateOk && updatedProfile.hasAssets()) {
            try {
                repository.updateAssets(updatedProfile)
            } catch (e: Exception) {
                // a failed asset update does not undo the applied profile
            }
        }
        // The flag is cleared after the asset update, so the download shows until the files are in.
        savingFlag.value = false
    }
}
