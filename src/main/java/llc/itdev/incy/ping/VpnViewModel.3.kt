package llc.itdev.incy.ping

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.PingResultStore
import llc.itdev.incy.data.subscription.ProfileRepository
import llc.itdev.incy.data.subscription.RemoteSubscriptionSource
import llc.itdev.incy.domain.model.ConnectMode
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.domain.model.VpnSettings
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.CoreService
import llc.itdev.incy.service.XrayConfigBuilder

class VpnViewModel(
    private val configStore: PingResultStore,
    private val subscriptionRepository: RemoteSubscriptionSource,
    private val routingProfileStore: ProfileRepository,
    private val preferences: PreferencesManager,
    private val connectionService: CoreService,
    private val scope: CoroutineScope,
) {

    /**
     * Returns the config JSON, the stored connect mode and the settings actually used to build the
     * JSON, so callers should use these settings rather than re-reading preferences.
     */
    private suspend fun prepareRunConfig(config: VLESSConfig): Triple<String, ConnectMode, VpnSettings> {
        val settings = buildStatusSnapshot()
        val subId = config.subscriptionId
        val activeSub = if (subId != null) {
            subscriptionRepository.getSubscriptions().first().find { it.id == subId }
        } else null

        // Per-subscription routing takes precedence over global profile
        val routing = if (!preferences.routingEnabledFlow().first()) null else {
            val subProfile = activeSub?.routingProfileName?.let { routingProfileStore.findProfile(it) }
            subProfile ?: routingProfileStore.activeProfileFlow().first()
        }

        prepareGeoAssets(config, routing, activeSub)
        val mode = preferences.connectModeFlow().first()
        val connectMode = ConnectMode.fromValue(mode)
        var effectiveSettings = settings
        // On Windows, TUN with a non-empty per-app list is treated as SYSTEM_PROXY here. This only
        // decides whether SOCKS5 auth is cleared below; the returned mode is still the stored
        // preference.
        val effectiveMode =
            if (settings.perAppProxyEnabled && settings.perAppProxyApps.isNotEmpty() &&
                connectMode == ConnectMode.TUN && OsDetector.isWindows()
            ) {
                ConnectMode.SYSTEM_PROXY
            } else {
                connectMode
            }
        if (effectiveMode == ConnectMode.SYSTEM_PROXY) {
            AppLogger.info(
                "VpnVM",
                "SYSTEM_PROXY mode: disabling SOCKS5 inbound auth (system proxy has no way to carry credentials)"
            )
            // The credentials are cleared as well as the flag, so neither patchConfig nor
            // buildConfig receives a username or password.
            effectiveSettings = effectiveSettings.copy(
                socks5AuthEnabled = false,
                socks5Username = null,
                socks5Password = null
            )
        }
        val activePremiumSettings = activeSub?.premiumConfig?.settings
        val ejected = config.ejectedConfigJson
        // An ejected config is patched in place instead of rebuilt, so the subscription's premium
        // settings only reach the built path.
        val patchedJson: String? = if (ejected != null) {
            XrayConfigBuilder.patchConfig(
                baseJson = ejected,
                logLevel = effectiveSettings.logLevel,
                logFilePath = effectiveSettings.logFilePath,
                activeRoutingProfile = routing,
                preferredIpType = effectiveSettings.preferredIPType,
                outboundInterface = effectiveSettings.outboundInterface,
                socks5AuthEnabled = effectiveSettings.socks5AuthEnabled,
                socks5Username = effectiveSettings.socks5Username,
                socks5Password = effectiveSettings.socks5Password,
                socks5BlockUdp = effectiveSettings.socks5BlockUdp,
            )
        } else null

        val configJson = patchedJson ?: XrayConfigBuilder.buildConfig(
            vlessConfig = config,
            activeRoutingProfile = routing,
            settings = effectiveSettings,
            premiumSettings = activePremiumSettings
        )

        return Triple(configJson, connectMode, effectiveSettings)
    }

    private suspend fun prepareGeoAssets(config: VLESSConfig, routing: RoutingProfile?, activeSub: Subscription?) {
        val profileHasLocal = routing != null &&
                routingProfileStore.profileDir(routing).let { dir ->
                    File(dir, "geoip.dat").exists() || File(dir, "geosite.dat").exists()
                }
        val profileWantsGeo = routing != null &&
                (routing.customGeoipUrl.isNotBlank() || routing.customGeositeUrl.isNotBlank())
        // Either local .dat file counts as present and skips the download. A failed download is
        // only logged, and connecting goes on with whatever files exist.
        if (routing != null && profileWantsGeo && !profileHasLocal) {
            try {
                AppLogger.info("VpnVM", "Downloading custom geo for profile: ${routing.name}")
                routingProfileStore.downloadGeoAssets(routing)
            } catch (e: Exception) {
                AppLogger.warn("VpnVM", "Profile geo download failed: ${e.message}")
            }
        }

        // For an ejected config only the subscription's profile with custom geo sources is applied.
        val isEjectedConfig = config.ejectedConfigJson != null
        // For ejected configs the global or active profile is ignored. Only the subscription's own
        // profile counts, and only if it has a custom geoip or geosite URL.
        val activeRoutingProfile = activeSub?.routingProfileName?.let { name ->
            routingProfileStore.findProfile(name)
        }?.takeIf { subProfile ->
            isEjectedConfig && (subProfile.customGeoipUrl.isNotBlank() || subProfile.customGeositeUrl.isNotBlank())
        }
        val effectiveRouting = when {
            isEjectedConfig -> activeRoutingProfile
            else -> routing
        }
        val effectiveWantsGeo = effectiveRouting != null &&
                (effectiveRouting.customGeoipUrl.isNotBlank() || effectiveRouting.customGeositeUrl.isNotBlank())
        // Trimming runs for any built config that has routing, but for ejected configs only when
        // that subscription profile wants custom geo.
        val shouldTrim = effectiveRouting != null && (config.ejectedConfigJson == null || effectiveWantsGeo)

        if (shouldTrim && effectiveRouting != null) {
            val profileDir = routingProfileStore.profileDir(effectiveRouting)
            val hasLocalGeo = profileDir.exists() &&
                (File(profileDir, "geoip.dat").exists() || File(profileDir, "geosite.dat").exists())
            // Falls back to the shared geo directory when the profile has neither geoip.dat nor
            // geosite.dat.
            val geoDir = if (hasLocalGeo) profileDir else routingProfileStore.geoFallbackDir(effectiveRouting)
            AppPaths.overrideDir = geoDir.absolutePath

            if (effectiveRouting.geoTrimEnabled) {
                try {
                    connectionService.trimGeoFor(effectiveRouting, config.ejectedConfigJson, geoDir)
                } catch (e: Exception) {
                    AppLogger.warn("VpnVM", "GeoTrimmer.trim failed: ${e.message}")
                    // If profile-aware trimming fails, a plain trim is attempted. Its failure is
                    // swallowed so geo problems never block connecting.
                    try {
                        connectionService.trimGeo()
                    } catch (_: Exception) {}
                }
            } else {
                try { connectionService.trimGeo() } catch (_: Exception) {}
            }
        } else {
            // Clears any override directory left by an earlier connect that used a profile.
            AppPaths.overrideDir = null
            try { connectionService.trimGeo() } catch (_: Exception) {}
        }
    }
}
