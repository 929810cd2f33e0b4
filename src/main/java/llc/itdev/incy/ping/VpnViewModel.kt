/*
 * Connects the user interface to the shared VpnController and to the config, subscription, profile
 * and preference stores, running all work in its own IO coroutine scope. Connecting and restarting
 * both go through prepareRunConfig: it takes a snapshot of the preferences as VpnSettings, picks a
 * routing profile, prepares geo files and produces the Xray JSON, which connectJob or restartJob
 * then hand to the controller. Pinging goes through pingConfig or probeAll. Both write results to
 * ConfigStore, where null means pending and -1 means failed, and track the ids being probed in
 * pendingIds under mutex. _isBusy stops pingAll from starting while a probeAll run is active, and
 * _isRefreshingSubscriptions stops a second subscription refresh from overlapping the first.
 */
package llc.itdev.incy.ping

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.ConfigStore
import llc.itdev.incy.data.subscription.ProfileRepository
import llc.itdev.incy.data.subscription.SubscriptionRepository
import llc.itdev.incy.domain.model.ConnectMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.domain.model.VpnSettings
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.CoreService
import llc.itdev.incy.service.Socks5CredentialsProvider
import llc.itdev.incy.service.VpnController
import llc.itdev.incy.service.XrayConfigBuilder
import llc.itdev.incy.core.PingRunner

/**
 * preferences is internal because the top-level pingProbe reads the ping method through it.
 */
class VpnViewModel(
    internal val configStore: ConfigStore,

    private val subscriptionRepository: SubscriptionRepository,
    private val routingProfileStore: ProfileRepository,
    internal val preferences: PreferencesManager,

    private val coreService: CoreService,
    private val credentialsProvider: Socks5CredentialsProvider
) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later launch. All
     * launched work starts on Dispatchers.IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * These are the controller's own flows, exposed again here, so every view model instance reads
     * the same connection state.
     */
    val connectionState = VpnController.connectionState
    val trafficStats = VpnController.trafficStats
    val connectedSince = VpnController.connectedSince
    val errorMessage = VpnController.errorMessage

    /**
     * Collected from creation on, so toggleConnection and pingAll read current values.
     */
    val configs: StateFlow<List<VLESSConfig>> = configStore.configsFlow()
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Eager sharing keeps selectedConfig.value current, which toggleConnection, pingAll and
     * refreshSelectedSubscription read synchronously.
     */
    val selectedConfig: StateFlow<VLESSConfig?> = configStore.selectedConfigFlow()
        .stateIn(scope, SharingStarted.Eagerly, null)

    /** The subscription of the selected config, following both the selection and the subscriptions. */
    val activeSubscription: StateFlow<Subscription?> = configStore.selectedConfigFlow()
        .combine(subscriptionRepository.getSubscriptions()) { config, subscriptions ->
            subscriptions.find { it.id == config?.subscriptionId }
        }.stateIn(scope, SharingStarted.Lazily, null)

    /**
     * WhileSubscribed(5000) keeps collecting for five seconds after the last collector leaves.
     * Before anything collects it, the value is false even while connected.
     */
    val connected: StateFlow<Boolean> =
        connectionState.map { it == ConnectionState.CONNECTED }
            .stateIn(scope, SharingStarted.WhileSubscribed(5000), false)
    /**
     * Turning the stored list into a set drops duplicate entries.
     */
    val perAppProxyApps: StateFlow<Set<String>> =
        preferences.perAppProxyApps
            .map { it.toSet() }
            .stateIn(scope, SharingStarted.WhileSubscribed(5000), emptySet())
    /**
     * Guards the read-modify-write updates of pendingIds, so a ping finishing in one coroutine
     * does not overwrite an id that another coroutine just added.
     */
    internal val mutex = Mutex()
    /**
     * True only while probeAll runs past its empty-list check. pingAll reads it to refuse a second
     * batch.
     */
    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy

    /** Ids of the configs whose ping is still running. */
    internal val pendingIds = MutableStateFlow<Set<String>>(emptySet())

    private val _reconnecting = MutableStateFlow(false)
    val reconnecting: StateFlow<Boolean> = _reconnecting.asStateFlow()

    /**
     * When an import is pending, nothing is restored and the selection is left to the import.
     * Otherwise the stored id is selected again only if ConfigStore still finds that config, so a
     * deleted config leaves nothing selected.
     */
    init {
        scope.launch {
            if (preferences.pendingImportId().first() != null) return@launch
            preferences.observeSelectedId().first()?.let { id ->
                // Re-select the stored config only if it still exists.
                if (configStore.findConfig(id) != null) configStore.selectConfig(id)
            }
        }
    }

    /**
     * The selection is saved first, then a restart runs only in the CONNECTED state. In any other
     * state, choosing a config just changes the selection. restartTunnel still returns without
     * action if the controller is transitioning.
     */
    fun selectConfig(config: VLESSConfig) {
        scope.launch {
            configStore.selectConfig(config.id)
            if (connectionState.value == ConnectionState.CONNECTED) {
                restartTunnel(config)
            }
        }
    }

    /**
     * Reads the hot state flows synchronously. From DISCONNECTED or ERROR with nothing selected,
     * nothing happens. CONNECTED disconnects unless the controller is transitioning, and every
     * other state is ignored.
     */
    fun toggleConnection() {
        val config = selectedConfig.value
        when (connectionState.value) {
            ConnectionState.DISCONNECTED, ConnectionState.ERROR -> config?.let { connect(it) }
            ConnectionState.CONNECTED -> if (!VpnController.isTransitioning()) VpnController.disconnect()
            else -> {}
        }
    }

    /**
     * Set for the whole refresh coroutine, so a second call to refreshSelectedSubscription returns
     * at once.
     */
    private val _isRefreshingSubscriptions = MutableStateFlow(false)

    /**
     * Returns the eager state flow above, seen only as a Flow.
     */
    fun getSelectedConfig(): Flow<VLESSConfig?> = selectedConfig

    /** The server auto-connect picks: the selected one, else the fastest pinged one, else the first; none without servers. */
    suspend fun findBestConfig(): VLESSConfig? {
        // Reads the store directly instead of the state flows. Only latencies above zero count, so
        // pending (null) and failed (-1) entries are skipped. For latencies [null, -1, 120, 45]
        // with no selection, the config at 45 ms is chosen. The filter is what lets the !! read a
        // non-null value.
        val all = configStore.configsFlow().first()
        return configStore.selectedConfigFlow().first()
            ?: all.filter { (it.latencyMs ?: -1) > 0 }.minByOrNull { it.latencyMs!! }
            ?: all.firstOrNull()
    }

    /**
     * beginConnecting runs on the caller's thread before the job is launched, so the controller's
     * state has changed before connectJob starts reading preferences.
     */
    fun connect(config: VLESSConfig) {
        if (VpnController.isTransitioning()) return
        AppLogger.info("VpnVM", "connect() called: ${config.name} (${config.address})")
        VpnController.beginConnecting()
        scope.launch { connectJob(config, this@VpnViewModel) }
    }

    /**
     * Unlike connect, nothing is marked on the controller here. restartJob calls
     * VpnController.reconnect with the freshly built config.
     */
    fun restartTunnel(config: VLESSConfig) {
        if (VpnController.isTransitioning()) return
        scope.launch { restartJob(config, this@VpnViewModel) }
    }

    /**
     * The stored ping is set to null before probing, so the config shows as pending. The timeout
     * is stored in seconds, so 5 becomes 5000 ms. A null probe result is stored as -1, and the id
     * leaves the pending set after the result is saved.
     */
    fun pingConfig(config: VLESSConfig) {
        scope.launch {
            configStore.setPing(config.id, null)
            mutex.withLock { pendingIds.value = pendingIds.value + config.id }
            val timeoutMs = preferences.pingTimeoutSeconds().first() * 1000
            val pingUrl = preferences.pingUrl().first()
            val pingAddress = preferences.pingAddress().first()
            val ms = withContext(Dispatchers.IO) { pingProbe(config, timeoutMs, pingUrl, this@VpnViewModel, pingAddress) }
            configStore.setPing(config.id, ms ?: -1)
            mutex.withLock { pendingIds.value = pendingIds.value - config.id }
        }
    }

    /**
     * Returns at once while a probeAll run has marked the view model busy.
     */
    fun pingAll() {
        if (_isBusy.value) return
        scope.launch {
            val selected = selectedConfig.value
            val subscriptionId = selected?.subscriptionId
            // Ping the selected config's subscription group, else the selected config alone, else every config
            val list = if (subscriptionId != null) configs.value.filter { it.subscriptionId == subscriptionId }
            else if (selected != null) listOf(selected) else configs.value
            probeAll(list)
        }
    }

    /**
     * Takes each preference once with first(), so the settings are a snapshot; changes made later
     * apply only to the next connect or restart.
     */
    private suspend fun buildVpnSettings(): VpnSettings {
        var logFilePath = AppPaths.xrayLogFile.absolutePath
        // On Windows, rebuild the log path from the sanitized parent directory.
        if (OsDetector.isWindows()) {
            // The directory is created first so that it exists when its short form is looked up.
            val parentFile = AppPaths.xrayLogFile.parentFile
            parentFile?.mkdirs()
            val parentPath = parentFile?.absolutePath ?: ""
            val safeParent = toWindowsShortPath(parentPath)
            // A blank result keeps the absolute path. Otherwise the log path becomes the short
            // parent, a backslash and the file name.
            if (safeParent.isNotBlank()) {
                logFilePath = "$safeParent\\${AppPaths.xrayLogFile.name}"
            }
        }

        // The same interface value becomes outboundInterface in the settings. A null is only
        // logged, not rejected.
        val activeInterface = OsDetector.getActiveInterface()
        if (OsDetector.isWindows() || OsDetector.isMac()) {
            System.err.println("[VpnVM] outboundInterface=${activeInterface ?: "NULL (routing loop risk!)"}")
        }

        // TUN mode only applies on Linux.
        val connectModeStr = preferences.connectModeFlow().first()
        // A stored TUN mode counts only on Linux, and this flag is used only to choose soMark.
        val isTunMode = ConnectMode.fromValue(connectModeStr) == ConnectMode.TUN && OsDetector.isLinux()

        // Credentials are only fetched when socks5AuthEnabled is set.
        val socks5BlockUdpVal = preferences.socks5BlockUdp.first()
      val socks5AuthEnabledVal = preferences.socks5AuthEnabled.first()
      // When socks5AuthEnabled is false, socks5Username and socks5Password are both null.
      val socks5Creds = if (!socks5AuthEnabledVal) null
                          else credentialsProvider.getOrCreateCredentials()

        // perAppProxyEnabled comes from whether the app list is empty, not from a separate
        // preference.
        return VpnSettings(
            useMux = preferences.useMux.first(),
            muxConcurrency = preferences.muxConcurrency.first(),
            muxXudpConcurrency = preferences.muxXudpConcurrency.first(),
            muxXudpProxyUDP443 = preferences.muxXudpProxyUDP443.first(),
            useFragmentation = preferences.useFragmentation.first(),
            fragmentPackets = preferences.fragmentPackets.first(),
            fragmentLength = preferences.fragmentLength.first(),
            fragmentInterval = preferences.fragmentInterval.first(),
            useNoises = preferences.useNoises.first(),
            noiseType = preferences.noiseType.first(),
            noisePacket = preferences.noisePacket.first(),
            noiseDelay = preferences.noiseDelay.first(),
            preferredIPType = preferences.preferredIPType.first(),
            enableSniffing = preferences.enableSniffing.first(),
            connectionIdleTimeout = preferences.connectionIdleTimeout.first(),
            tcpMaxConnections = preferences.tcpMaxConnections.first(),
            udpMaxConnections = preferences.udpMaxConnections.first(),
            remoteDNS = preferences.remoteDNS.first(),
            domesticDNS = preferences.domesticDNS.first(),
            enableFakeDNS = preferences.enableFakeDNS.first(),
            logLevel = preferences.logLevel.first(),
            logFilePath = logFilePath,
            killSwitch = preferences.isKillSwitchEnabled().first(),
            disconnectOnSleep = preferences.disconnectOnSleep.first(),
            outboundInterface = activeInterface,
            allowLanConnections = preferences.allowLanConnections.first(),
            allowLanHotspot = preferences.allowLanHotspot.first(),
            allowLanViaProxy = preferences.allowLanViaProxy.first(),
            // Linux TUN sends every unmarked packet into the tunnel, so the core marks its own.
            soMark = if (isTunMode) 1 else 0,
            // Per-application proxy settings.
            perAppProxyEnabled = preferences.perAppProxyApps.first().isNotEmpty(),
            perAppProxyMode = preferences.perAppProxyMode.first(),
            perAppProxyApps = preferences.perAppProxyApps.first(),
            excludedRoutes = preferences.excludedRoutes.first(),
            socks5BlockUdp = socks5BlockUdpVal,
             socks5Username = socks5Creds?.first,
            socks5Password = socks5Creds?.second,
            socks5AuthEnabled = socks5AuthEnabledVal
        )
    }

    /**
     * Returns the JSON to run, the connect mode read from preferences, and the settings after any
     * SYSTEM_PROXY adjustment. connectJob and restartJob both use this one path.
     */
    internal suspend fun prepareRunConfig(config: VLESSConfig): Triple<String, ConnectMode, VpnSettings> {
        val settings = buildVpnSettings()
        val subId = config.subscriptionId
        // A config without a subscription id, or one whose subscription is gone, gets a null
        // subscription.
        val activeSub = if (subId != null) {
            subscriptionRepository.getSubscriptions().first().find { it.id == subId }
        } else null

        // Per-subscription routing takes precedence over global profile
        val routing = if (!preferences.routingEnabledFlow().first()) null else {
            // A subscription profile name that does not resolve falls back to the globally
            // selected profile. When routing is disabled, no profile is used at all.
            val subProfile = activeSub?.routingProfileName?.let { routingProfileStore.findProfile(it) }
            subProfile ?: routingProfileStore.findProfile(routingProfileStore.selectedName().first())
        }

        // Runs before the JSON is built. It sets AppPaths.overrideDir and chooses trimmed or
        // untrimmed geo files for this connection.
        prepareGeoAssets(config, routing, activeSub)
        val mode = preferences.connectModeFlow().first()
        val connectMode = ConnectMode.fromValue(mode)
        var effectiveSettings = settings
        // TUN with a non-empty per-app list on Windows is treated as SYSTEM_PROXY here, and this
        // effective mode decides whether SOCKS5 auth is removed below.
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
            effectiveSettings = effectiveSettings.copy(
                socks5AuthEnabled = false,
                socks5Username = null,
                socks5Password = null
            )
        }
        // Premium settings from the subscription reach only the buildConfig path; a patched raw
        // config does not receive them.
        val activePremiumSettings = activeSub?.premiumConfig?.settings
        val ejected = config.rawJson
        // A config carrying raw JSON keeps that JSON and has only logging, routing, IP preference,
        // interface and SOCKS5 values patched in. Without raw JSON, patchedJson is null and the
        // config is built from its fields.
        val patchedJson: String? = if (ejected != null) {
            XrayConfigBuilder.patchCustomConfig(
                configJson = ejected,
                logLevel = effectiveSettings.logLevel,
                logFilePath = effectiveSettings.logFilePath,
                profile = routing,
                preferredIPType = effectiveSettings.preferredIPType,
                outboundInterface = effectiveSettings.outboundInterface,
                socks5AuthEnabled = effectiveSettings.socks5AuthEnabled,
                socks5Username = effectiveSettings.socks5Username,
                socks5Password = effectiveSettings.socks5Password,
                socks5BlockUdp = effectiveSettings.socks5BlockUdp,
            )
        } else null

        val configJson = patchedJson ?: XrayConfigBuilder.buildConfig(
            config = config,
            profile = routing,
            appSettings = effectiveSettings,
            settings = activePremiumSettings
        )

        return Triple(configJson, connectMode, effectiveSettings)
    }

    /**
     * Works in two steps: first it downloads geo files for the chosen profile if that profile
     * names geo URLs but has neither file locally, then it decides which profile's geo files the
     * core uses.
     */
    private suspend fun prepareGeoAssets(config: VLESSConfig, routing: RoutingProfile?, activeSub: Subscription?) {
        // One of the two files is enough to count as local geo data.
        val profileHasLocal = routing != null &&
                routingProfileStore.profileDir(routing).let { dir ->
                    File(dir, "geoip.dat").exists() || File(dir, "geosite.dat").exists()
                }
        val profileWantsGeo = routing != null &&
                (routing.geoIpUrl.isNotBlank() || routing.geoSiteUrl.isNotBlank())
        // A failed download is only logged; the connection continues with whatever geo files are
        // found below.
        if (routing != null && profileWantsGeo && !profileHasLocal) {
            try {
                AppLogger.info("VpnVM", "Downloading custom geo for profile: ${routing.name}")
                routingProfileStore.downloadGeoFiles(routing)
            } catch (e: Exception) {
                AppLogger.warn("VpnVM", "Profile geo download failed: ${e.message}")
            }
        }

        // For an ejected config only the subscription's profile with custom geo sources is applied.
        val isEjectedConfig = config.rawJson != null
        // For a raw-JSON config, only the subscription's own profile is considered, and only if it
        // names a geo URL; the routing passed in is ignored.
        val subscriptionGeoProfile = activeSub?.routingProfileName?.let { name ->
            routingProfileStore.findProfile(name)
        }?.takeIf { subProfile ->
            isEjectedConfig && (subProfile.geoIpUrl.isNotBlank() || subProfile.geoSiteUrl.isNotBlank())
        }
        val effectiveRouting = when {
            isEjectedConfig -> subscriptionGeoProfile
            else -> routing
        }
        val effectiveWantsGeo = effectiveRouting != null &&
                (effectiveRouting.geoIpUrl.isNotBlank() || effectiveRouting.geoSiteUrl.isNotBlank())
        // Every non-raw config with a profile is trimmed. A raw config is trimmed only when its
        // subscription profile names geo URLs, which the takeIf above already requires. For
        // example, a raw config whose subscription profile has only a geosite URL is trimmed,
        // while one whose profile has no URLs falls to the else branch.
        val shouldTrim = effectiveRouting != null && (config.rawJson == null || effectiveWantsGeo)

        if (shouldTrim && effectiveRouting != null) {
            val profileDir = routingProfileStore.profileDir(effectiveRouting)
            val hasLocalGeo = profileDir.exists() &&
                (File(profileDir, "geoip.dat").exists() || File(profileDir, "geosite.dat").exists())
            // Local profile files win; otherwise the profile's fallback geo directory is used.
            val geoDir = if (hasLocalGeo) profileDir else routingProfileStore.geoFallbackDir(effectiveRouting)
            // AppPaths.overrideDir is shared state and keeps this value until the next call to
            // prepareGeoAssets changes it.
            AppPaths.overrideDir = geoDir.absolutePath

            // Trimming uses the raw JSON too, when there is one. On failure the untrimmed files
            // are chosen instead.
            if (effectiveRouting.geoTrimEnabled) {
                try {
                    coreService.trimGeoFor(effectiveRouting, config.rawJson, geoDir)
                } catch (e: Exception) {
                    AppLogger.warn("VpnVM", "GeoTrimmer.trim failed: ${e.message}")
                    // If profile-aware trimming fails, the untrimmed geo files are used. Its failure
                    // is swallowed so geo problems never block connecting.
                    try {
                        coreService.useUntrimmedGeo()
                    } catch (_: Exception) {}
                }
            } else {
                try { coreService.useUntrimmedGeo() } catch (_: Exception) {}
            }
        } else {
            // Without an effective profile, the override is cleared and the untrimmed files are
            // used. Errors are ignored so geo setup cannot stop a connection.
            AppPaths.overrideDir = null
            try { coreService.useUntrimmedGeo() } catch (_: Exception) {}
        }
    }

    /**
     * Pings the given configs. Configs rejected by PingRunner are stored as failed (-1),
     * the others are stored as pending and probed on the IO dispatcher while their ids
     * are kept in the pending set.
     */
    private suspend fun probeAll(configs: List<VLESSConfig>) {
        // An empty list returns before the busy flag is set, so it never blocks pingAll.
        if (configs.isEmpty()) return

        _isBusy.value = true

        // UDP-only links are not probed at all; they are stored as failed.
        val (udpOnlyConfigs, directConfigs) = configs.partition { PingRunner.isUdpOnly(it.link) }

        // Configs to probe start without a result; skipped ones are recorded as failed.
        val initialPings = directConfigs.map { it.id to null as Int? } +
            udpOnlyConfigs.map { it.id to -1 }
        // Saved before any probe starts, so every config has a stored state before the first
        // setPing call.
        configStore.savePings(initialPings)

        // When every config is UDP-only there is nothing to probe, so the busy flag is cleared
        // here.
        if (directConfigs.isEmpty()) {
            _isBusy.value = false
            return
        }

        mutex.withLock {
            // The pending set is replaced, not added to, so ids from a single pingConfig run still
            // in progress drop out of it.
            pendingIds.value = directConfigs.map { it.id }.toSet()
        }

        val timeoutMs = preferences.pingTimeoutSeconds().first() * 1000
        val pingMethod = preferences.getPingMethod().first()
        val pingUrl = preferences.pingUrl().first()

        // Proxy-based methods run with fewer parallel workers.
        val concurrency = if (pingMethod in listOf("proxy_get", "proxy_head")) 8 else 10

        // The run is awaited in full before the busy flag is reset.
        withContext(Dispatchers.IO) {
            // This six-argument pingAll is a different function from the member pingAll(). It
            // receives the worker count and the timeout in milliseconds.
            pingAll(directConfigs, pingMethod, this@VpnViewModel, concurrency, timeoutMs, pingUrl)

            // Clears any ids the probe run left behind, so the pending set is empty once the run
            // returns.
            pendingIds.value = emptySet()
        }

        _isBusy.value = false
    }

    /**
     * Refreshes the subscription of the selected config, or all subscriptions when the
     * selected config has no source URL, then pings all configs if ping-on-connect is enabled.
     * Does nothing while a refresh is already running.
     */
    fun refreshSelectedSubscription() {
        // Checked before launch but set inside the coroutine.
        if (_isRefreshingSubscriptions.value) return

        scope.launch {
            _isRefreshingSubscriptions.value = true
            try {
                // A selected config without a subscription URL, or no selection at all, refreshes
                // every subscription.
                val sourceUrl = selectedConfig.value?.subscriptionUrl
                if (sourceUrl != null) {
                    subscriptionRepository.refreshSubscription(sourceUrl)
                } else {
                    subscriptionRepository.refreshAll()
                }

                // pingAll chooses its own list from the current selection, so this pings the
                // selected config's subscription group, not necessarily every config. It also does
                // nothing while a ping batch is busy.
                if (preferences.getPingOnConnect().first()) {
                    pingAll()
                }
            } catch (_: Exception) {
                // Errors are ignored; the refresh flag is reset below.
            }
            // Reached after success and after a caught exception alike, so a failed refresh does
            // not block later ones.
            _isRefreshingSubscriptions.value = false
        }
    }

    companion object {
        /** Returns the short (8.3) form of a Windows path, or the path itself if that fails. */
        private fun toWindowsShortPath(path: String): String {
            // A quote would end the quoted argument and let the rest run as commands.
            if (path.contains('"')) return path
            return try {
                // In the cmd for loop, %~sI expands to the short form of the quoted path.
                val process = ProcessBuilder(
                    "cmd", "/c",
                    "for %I in (\"$path\") do @echo %~sI"
                ).redirectErrorStream(true).start()
                val out = process.inputStream.bufferedReader().readText().trim()
                // The output is read to the end before waiting, and the wait is capped at three
                // seconds.
                process.waitFor(3, TimeUnit.SECONDS)
                // Blank output or a leftover '%' means the expansion failed, so the original path
                // is returned.
                if (out.isNotBlank() && !out.contains("%")) out else path
            } catch (_: Exception) { path }
        }

        /**
         * Returns null for any method other than the two proxy methods, and also when building
         * fails. The null is then passed on to PingRunner as is.
         */
        internal fun proxyProbeConfig(config: VLESSConfig, pingMethod: String): String? {
            if (pingMethod !in listOf("proxy_get", "proxy_head")) return null
            return try {
                if (config.rawJson != null) {
                    XrayConfigBuilder.buildSingleProxyConfig(config.rawJson)
                } else {
                    // A non-raw config is probed with default VpnSettings and no routing profile,
                    // so the user's settings do not affect the probe.
                    XrayConfigBuilder.buildConfig(config, null, VpnSettings(), null)
                }
            } catch (_: Exception) {
                null
            }
        }
    }
}

/** Builds the run config of [config] and starts the connection; a failure before the start is shown as an error. */
internal suspend fun connectJob(config: VLESSConfig, vm: VpnViewModel) {
    // An exception from preparing the config or from VpnController.connect is reported through
    // VpnController.fail.
    try {
        val (json, mode, settings) = vm.prepareRunConfig(config)
        VpnController.connect(
            config, json, mode, true, settings.remoteDNS, settings.excludedRoutes, settings.logLevel,
            settings.useFragmentation, settings.socks5Username, settings.socks5Password
        )
    } catch (e: Exception) {
        VpnController.fail("Connection error: ${e.message}")
    }
}

/** Restarts the running connection with [config]. */
internal suspend fun restartJob(config: VLESSConfig, vm: VpnViewModel) {
    try {
        // Prepared exactly as for connect, so a restart picks up the current preferences, routing
        // profile and geo files.
        val (json, mode, settings) = vm.prepareRunConfig(config)
        VpnController.reconnect(
            config, json, mode, true, settings.remoteDNS, settings.excludedRoutes, settings.logLevel,
            settings.useFragmentation, settings.socks5Username, settings.socks5Password
        )
    } catch (e: Exception) {
        // Failures are reported through the controller, just as for connect.
        VpnController.fail("Reconnection error: ${e.message}")
    }
}

/** Probes [config] with the stored ping method; a non-blank [pingAddress] is probed in place of the server's address. */
internal suspend fun pingProbe(config: VLESSConfig, timeoutMs: Int, pingUrl: String, vm: VpnViewModel, pingAddress: String): Int? {
    // The ping method is read from preferences again for each probe rather than passed in.
    val method = vm.preferences.getPingMethod().first()
    // The server's own address and the probe target are passed separately, and the target falls
    // back to the server's address when pingAddress is blank.
    return PingRunner.ping(
        config.address, config.port, config.network, config.rawJson, timeoutMs,
        pingAddress.ifBlank { config.address }, method, VpnViewModel.proxyProbeConfig(config, method), pingUrl
    )
}
