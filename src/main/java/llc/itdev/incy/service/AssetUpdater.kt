package llc.itdev.incy.service

import java.io.File
import kotlinx.coroutines.flow.first
import llc.itdev.incy.data.subscription.ProfileRepository
import llc.itdev.incy.domain.model.RoutingProfile

/**
 * Downloads a routing profile's own geo files and, for the active profile, points the core at them.
 */
class AssetUpdater(
    private val repository: ProfileRepository,
    private val coreService: CoreService,
) {
    /** Updates [profile], or the active profile when none is given. Failures are only logged. */
    suspend fun update(profile: RoutingProfile? = null) {
        try {
            val activeName = repository.selectedName().first()
            val target = profile ?: repository.findProfile(activeName) ?: return
            if (!target.hasAssets()) return
            repository.downloadGeoFiles(target)
            // Another profile's files are only stored; the core keeps the active profile's.
            if (target.name != activeName) return
            val dir = repository.profileDir(target)
            if (File(dir, "geoip.dat").exists() || File(dir, "geosite.dat").exists()) {
                coreService.reset()
                coreService.reload(target, assetDir = dir)
            }
        } catch (e: Exception) {
            AppLogger.warn("AssetUpdater", "Geo update failed: ${e.message}")
        }
    }
}
