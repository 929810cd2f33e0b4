/*
 * Copies the profile with the current geoip and geosite URL text, applies it through the view model and
 * downloads its geo files, with savingFlag raised while the suspend calls run.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.MutableState
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.ping.RoutingViewModel

internal class ApplyProfileLambda(
    private val repository: RoutingViewModel,
    private val profile: RoutingProfile,
    private val savingFlag: MutableState<Boolean>,
    private val nameText: MutableState<String>,
    private val addressText: MutableState<String>,
) {
    suspend operator fun invoke() {
        savingFlag.value = true
        val updatedProfile = profile.copy(
            geoIpUrl = nameText.value,
            geoSiteUrl = addressText.value,
        )
        // Unlike SaveProfileLambda, no restart is requested; the geo files are downloaded.
        repository.applyProfile(updatedProfile)
        repository.updateAssets(updatedProfile)
        savingFlag.value = false
    }
}
