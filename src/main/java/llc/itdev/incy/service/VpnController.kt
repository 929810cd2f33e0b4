package llc.itdev.incy.service

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.domain.model.ConnectMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.Session
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.ProcessControl
import llc.itdev.incy.platform.TunManager

/**
 * Manages the VPN connection lifecycle.
 * Coordinates the xray client, the system proxy and the TUN interface.
 */
object VpnController {

    private val xrayProcess = XrayProcess()


    private val tunManager = TunManager.get()

    private val mutableConnectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = mutableConnectionState.asStateFlow()

    private val mutableCurrentConfig = MutableStateFlow<VLESSConfig?>(null)
    val currentConfig: StateFlow<VLESSConfig?> = mutableCurrentConfig.asStateFlow()

    private val mutableErrorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = mutableErrorMessage.asStateFlow()

    private val mutableTrafficStats = MutableStateFlow(Session())
    val trafficStats: StateFlow<Session> = mutableTrafficStats.asStateFlow()

    private val mutableConnectedSince = MutableStateFlow<Long?>(null)
    val connectedSince: StateFlow<Long?> = mutableConnectedSince.asStateFlow()

    var connectMode: ConnectMode = ConnectMode.TUN
        private set

    private var trafficJob: kotlinx.coroutines.Job? = null

    /**
     * Connect to the configured VLESS server.
     * @param config VLESS server configuration
     * @param configJson xray JSON config string
     * @param mode connection mode (TUN, SYSTEM_PROXY, or PROXY_ONLY)
     * @param fullTunnel whether all traffic goes through the tunnel
     * @param logLevel xray log level
     */
    suspend fun connect(
        config: VLESSConfig,
        configJson: String,
        mode: ConnectMode,
        fullTunnel: Boolean = true,
        dnsServer: String = "UDP|1.1.1.1",
        bypassRules: String = "",
        logLevel: String = "Warning"
    ) {
        // Anything other than DISCONNECTED or ERROR, including CONNECTING, is torn down first, so
        // that only one xray and TUN set is ever running.
        if (mutableConnectionState.value != ConnectionState.DISCONNECTED &&
            mutableConnectionState.value != ConnectionState.ERROR
        ) {
            disconnect()
        }
        // The mode is recorded even if the connection then fails.
        connectMode = mode

        // Stop any existing traffic polling
        stopTrafficPolling()

        // Kill any orphaned xray from a previous crash
        xrayProcess.stop()
        // A 300 ms pause after stopping xray, before a new one is started.
        kotlinx.coroutines.delay(300)

        // Store the config
        mutableCurrentConfig.value = config
        mutableConnectionState.value = ConnectionState.CONNECTING
        mutableErrorMessage.value = null

        try {
            // Step 1: Start xray with proxy JSON config
            val xrayResult = xrayProcess.start(configJson)
            if (xrayResult.isFailure) {
                mutableErrorMessage.value = "Failed to start xray: ${xrayResult.exceptionOrNull()?.message}"
                mutableConnectionState.value = ConnectionState.ERROR
                return
            }

            // Step 2: Verify xray SOCKS5 is responding
            val socksAvailable = xrayProcess.waitForPort()
            // If nothing answers on the SOCKS port, xray is stopped again, so ERROR never leaves a
            // process behind.
            if (!socksAvailable) {
                xrayProcess.stop()
                mutableErrorMessage.value = "xray SOCKS5 proxy not responding on port 10808"
                mutableConnectionState.value = ConnectionState.ERROR
                return
            }

            // Step 3: Start VPN based on mode
            when (mode) {
                ConnectMode.TUN -> {
                    ProcessControl.disableProxy()
                    kotlinx.coroutines.delay(500)
                    // A null result means the 150 s limit was hit, which is reported separately
                    // from a failed Result.
                    val tunResult = withTimeoutOrNull(150_000) {
                        tunManager.start(
                            serverAddress = config.address,
                            fullTunnel = fullTunnel,
                            dnsServer = dnsServer,
                            bypassRules = bypassRules,
                            logLevel = logLevel
                        )
                    }
                    if (tunResult == null) {
                        xrayProcess.stop()
                        mutableErrorMessage.value = "TUN setup timed out (150s)"
                        mutableConnectionState.value = ConnectionState.ERROR
                        return
                    }
                    // xray is stopped here so that a proxy is not left running without its TUN.
                    if (tunResult.isFailure) {
                        xrayProcess.stop()
                        val err = tunResult.exceptionOrNull()
                        val msg = when {
                            // A permission refusal gets its own message, and so does cancellation;
                            // every other error shows its own message.
                            err is TunPermissionException -> "TUN requires administrator password. Click Connect and enter your macOS password in the dialog."
                            err is CancellationException -> "TUN setup cancelled."
                            else -> "Failed to start TUN: ${err?.message}"
                        }
                        mutableErrorMessage.value = msg
                        mutableConnectionState.value = ConnectionState.ERROR
                        return
                    }
                }
                // Moving to proxy mode takes down any TUN left from an earlier mode.
                ConnectMode.SYSTEM_PROXY -> {
                    tunManager.stop()
                    ProcessControl.enableProxy()
                }
                ConnectMode.PROXY_ONLY -> {
                    tunManager.stop()
                    ProcessControl.disableProxy()
                }
            }

            // CONNECTED must be set before polling starts, because the polling loop exits as soon
            // as the state is anything else.
            mutableConnectionState.value = ConnectionState.CONNECTED
            // Taken after CONNECTED is set; each traffic sample copies it as connectedAt.
            mutableConnectedSince.value = System.currentTimeMillis()

            // Start monitoring traffic stats
            startTrafficPolling()

        } catch (e: Exception) {
            mutableErrorMessage.value = "Connection error: ${e.message}"
            mutableConnectionState.value = ConnectionState.ERROR
        }
    }

    /**
     * Restart xray and the given mode with the given configuration.
     */
    suspend fun reconnect(
        config: VLESSConfig,
        configJson: String,
        mode: ConnectMode,
        fullTunnel: Boolean,
        dnsServer: String,
        bypassRules: String,
        logLevel: String
    ) {
        connectMode = mode
        // Unlike connect(), this does not call disconnect(), so the system proxy and TUN stay up
        // until the mode branch below replaces them.
        withContext(Dispatchers.IO) {
            stopTrafficPolling()
            xrayProcess.stop()
            delay(300)

            mutableCurrentConfig.value = config
            mutableConnectionState.value = ConnectionState.CONNECTING
            mutableErrorMessage.value = null

            try {
                val xrayResult = xrayProcess.start(configJson)
                if (xrayResult.isFailure) {
                    mutableErrorMessage.value = "Failed to start xray: ${xrayResult.exceptionOrNull()?.message}"
                    mutableConnectionState.value = ConnectionState.ERROR
                    return@withContext
                }

                val socksAvailable = xrayProcess.waitForPort()
                if (!socksAvailable) {
                    xrayProcess.stop()
                    mutableErrorMessage.value = "xray SOCKS5 proxy not responding on port 10808"
                    mutableConnectionState.value = ConnectionState.ERROR
                    return@withContext
                }

                when (mode) {
                    ConnectMode.TUN -> {
                        ProcessControl.disableProxy()
                        delay(500)
                        // On MacTunManager the TUN is restarted in place on SOCKS port 10808.
                        // Other platforms stop it and start it again.
                        val macTunManager = tunManager as? MacTunManager
                        val tunResult = withTimeoutOrNull(150_000) {
                            if (macTunManager != null) {
                                macTunManager.restart(10808, config.address, fullTunnel, dnsServer, bypassRules, logLevel)
                            } else {
                                // Other platforms: stop the old TUN and start a fresh one
                                tunManager.stop()
                                delay(300)
                                tunManager.start(
                                    serverAddress = config.address,
                                    fullTunnel = fullTunnel,
                                    dnsServer = dnsServer,
                                    bypassRules = bypassRules,
                                    logLevel = logLevel
                                )
                            }
                        }
                        if (tunResult == null) {
                            xrayProcess.stop()
                            mutableErrorMessage.value = "TUN setup timed out (150s)"
                            mutableConnectionState.value = ConnectionState.ERROR
                            return@withContext
                        }
                        if (tunResult.isFailure) {
                            xrayProcess.stop()
                            // Unlike connect(), permission and cancellation errors are not given
                            // their own messages here.
                            mutableErrorMessage.value = "Failed to start TUN: ${tunResult.exceptionOrNull()?.message}"
                            mutableConnectionState.value = ConnectionState.ERROR
                            return@withContext
                        }
                    }
                    ConnectMode.SYSTEM_PROXY -> {
                        tunManager.stop()
                        ProcessControl.enableProxy()
                    }
                    ConnectMode.PROXY_ONLY -> {
                        tunManager.stop()
                        ProcessControl.disableProxy()
                    }
                }

                mutableConnectionState.value = ConnectionState.CONNECTED
                mutableConnectedSince.value = System.currentTimeMillis()
                startTrafficPolling()
            } catch (e: Exception) {
                mutableErrorMessage.value = "Reconnection error: ${e.message}"
                mutableConnectionState.value = ConnectionState.ERROR
            }
        }
    }

    /**
     * Disconnect from the VLESS server and clean up all processes.
     */
    suspend fun disconnect() {
        withContext(Dispatchers.IO) {
            try {
                // Stop traffic polling
                stopTrafficPolling()

                // The proxy is turned off first, then the TUN, then xray, so system traffic is not
                // pointed at a proxy that is already gone.
                ProcessControl.disableProxy()
                tunManager.stop()
                xrayProcess.stop()

                mutableConnectionState.value = ConnectionState.DISCONNECTED
                mutableCurrentConfig.value = null
                mutableConnectedSince.value = null
                mutableTrafficStats.value = Session()
            } catch (e: Exception) {
                mutableConnectionState.value = ConnectionState.DISCONNECTED
                System.err.println("[VpnServiceManager] Disconnect error: ${e.message}")
            }
        }
    }

    /**
     * Update the connect mode (SYSTEM_PROXY or TUN).
     * If currently connected, disconnects and connects again with the new mode.
     */
    suspend fun setConnectMode(newMode: ConnectMode) {
        // Read before disconnect(), because disconnect() sets the current config to null.
        val config = mutableCurrentConfig.value
        val wasConnected = mutableConnectionState.value == ConnectionState.CONNECTED

        // When not connected, the mode is only stored and nothing is restarted.
        if (!wasConnected) {
            connectMode = newMode
            return
        }

        // Stop everything — don't keep a broken old state
        disconnect()

        if (config != null) {
            // connect() with the new mode — same config, new mode
            val configJson = MainViewModel.buildSocksJson(config)
            // Only the config and mode carry over. fullTunnel, dnsServer and bypassRules fall back
            // to connect()'s defaults, and the log level is reset to "Warning".
            connect(config, configJson, newMode, logLevel = "Warning")
        }
    }

    // ─── Traffic monitoring ───

    /**
     * Polls traffic counters once per second while connected and publishes
     * the per-second rates and totals.
     */
    private fun startTrafficPolling() {
        // Each call makes a fresh scope; only the job is kept, and stopTrafficPolling() cancels
        // it.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        trafficJob = scope.launch {
            // Zero means "no sample yet", so the first reading gives a rate of 0 instead of the
            // whole total. For example, totals of 5000 then 7000 one second apart give 2000 bytes
            // per second.
            var lastUplink = 0L
            var lastDownlink = 0L
            // Polling stops by itself once the state leaves CONNECTED, as well as on cancel.
            while (isActive && mutableConnectionState.value == ConnectionState.CONNECTED) {
                kotlinx.coroutines.delay(1000)

                // In TUN mode prefer the TUN counters; otherwise fall back to xray stats.
                val stats = if (connectMode == ConnectMode.TUN) {
                    readTrafficStats()
                } else null

                // If the TUN counters return null, the xray stats are used instead.
                val statsPair = stats ?: fetchXrayStats()

                if (statsPair != null) {
                    val dUp = if (lastUplink > 0L) statsPair.first - lastUplink else 0L
                    val dDown = if (lastDownlink > 0L) statsPair.second - lastDownlink else 0L
                    lastUplink = statsPair.first
                    lastDownlink = statsPair.second
                    mutableTrafficStats.value = Session(
                        uplinkBytesPerSec = dUp,
                        downlinkBytesPerSec = dDown,
                        totalUplinkBytes = statsPair.first,
                        totalDownlinkBytes = statsPair.second,
                        connectedAt = mutableConnectedSince.value
                    )
                }
            }
        }
    }

    private fun stopTrafficPolling() {
        trafficJob?.cancel()
        trafficJob = null
        // Clearing the stats lets the UI show zeros as soon as polling stops.
        mutableTrafficStats.value = Session()
    }

    /**
     * Query xray for traffic totals (uplink, downlink).
     */
    private fun fetchXrayStats(): Pair<Long, Long>? {
        return fetchStats()
    }
}
