/*
 * Runs one process-wide VPN session. connect starts the xray process and waits for its local
 * SOCKS5 port. Depending on the mode, it then enables the system proxy, does nothing more, or
 * starts a TUN interface, and finally starts traffic polling. Every entry point writes the shared
 * StateFlows for state, config, error text, traffic and connect time, and observers read them. The
 * transition states make overlapping calls return early. Teardown stops TUN, then the system
 * proxy, then xray. The poller turns TUN or xray byte totals into per-second rates by subtracting
 * successive samples.
 */
package llc.itdev.incy.service

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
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
import llc.itdev.incy.domain.model.VpnSettings
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.PlatformSystemProxy
import llc.itdev.incy.platform.TunManager
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Manages the VPN connection lifecycle.
 * Coordinates the xray client, the system proxy and the TUN interface.
 */
object VpnController {

    /**
     * Started by connect and stopped by disconnect, reconnect, stopAll and the connect failure
     * paths that follow a successful start.
     */
    private val xrayProcess = XrayProcessManager()


    /**
     * The platform's TUN implementation; readMacStats casts it to MacTunManager to learn the
     * active interface name.
     */
    private val tunManager = TunManager.get()

    /**
     * Starts at DISCONNECTED; the CONNECTING, DISCONNECTING and RECONNECTING values act as guards
     * that make entry points return early.
     */
    private val mutableConnectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = mutableConnectionState.asStateFlow()

    private val mutableCurrentConfig = MutableStateFlow<VLESSConfig?>(null)
    val currentConfig: StateFlow<VLESSConfig?> = mutableCurrentConfig.asStateFlow()

    /**
     * Cleared when a connect begins and after a clean disconnect; the exception path of disconnect
     * leaves it unchanged.
     */
    private val mutableErrorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = mutableErrorMessage.asStateFlow()

    /**
     * Reset to an empty Session whenever polling stops and after a clean disconnect.
     */
    private val mutableTrafficStats = MutableStateFlow(Session())
    val trafficStats: StateFlow<Session> = mutableTrafficStats.asStateFlow()

    /**
     * Epoch milliseconds taken when CONNECTED is set, null otherwise; copied into each traffic
     * Session as connectedAt.
     */
    private val mutableConnectedSince = MutableStateFlow<Long?>(null)
    val connectedSince: StateFlow<Long?> = mutableConnectedSince.asStateFlow()

    /**
     * Read by the traffic poller to decide whether TUN interface counters are tried before xray
     * stats.
     */
    var connectMode: ConnectMode = ConnectMode.TUN
        private set

    /**
     * Kept so stopTrafficPolling can cancel the poller; the poller runs in its own scope, not in
     * scope below.
     */
    private var trafficJob: kotlinx.coroutines.Job? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later connect or
     * disconnect coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun isTransitioning(): Boolean =
        connectionState.value == ConnectionState.CONNECTING
            || connectionState.value == ConnectionState.DISCONNECTING
            || connectionState.value == ConnectionState.RECONNECTING

    /**
     * connect refuses only DISCONNECTING and RECONNECTING, so a connect call made after this still
     * proceeds.
     */
    fun beginConnecting() {
        mutableConnectionState.value = ConnectionState.CONNECTING
        mutableErrorMessage.value = null
    }

    /**
     * The message is set before the state, so anything reacting to ERROR already sees the text.
     */
    fun fail(message: String) {
        mutableErrorMessage.value = message
        mutableConnectionState.value = ConnectionState.ERROR
    }

    /**
     * Sets config, mode and CONNECTING synchronously, then does the slow steps in a coroutine and
     * returns at once; callers follow progress through connectionState and errorMessage.
     */
    fun connect(config: VLESSConfig, configJson: String?, mode: ConnectMode, fullTunnel: Boolean, dnsServer: String, bypassRules: String?, logLevel: String?,
                fragment: Boolean = false, username: String? = null, password: String? = null) {
        // CONNECTING, CONNECTED and ERROR are not refused here, so a retry from ERROR or after
        // beginConnecting goes ahead.
        if (connectionState.value == ConnectionState.DISCONNECTING
            || connectionState.value == ConnectionState.RECONNECTING
        ) {
            AppLogger.warn("VpnSvc", "connect() skipped — already transitioning (${connectionState.value})")
            return
        }

        AppLogger.info("VpnSvc", "connect() server=${config.address}, mode=$mode")
        mutableCurrentConfig.value = config
        mutableConnectionState.value = ConnectionState.CONNECTING
        mutableErrorMessage.value = null
        connectMode = mode

        // Without caller JSON, a config is built from config with default VpnSettings.
        val json = configJson ?: XrayConfigBuilder.buildConfig(config, null, VpnSettings(), null)

        scope.launch {
            try {
                AppLogger.debug("VpnSvc", "Step 1: Starting xray...")
                // Nothing else has been started at this point, so a failed start only reports
                // ERROR and ends the coroutine.
                xrayProcess.start(json).onFailure { e ->
                    val msg = "Failed to start xray: ${e.message}"
                    AppLogger.error("VpnSvc", msg)
                    mutableErrorMessage.value = msg
                    mutableConnectionState.value = ConnectionState.ERROR
                    return@launch
                }

                AppLogger.debug("VpnSvc", "Step 2: Waiting for xray SOCKS5 on :10808...")
                // On a false result, xray is stopped before ERROR is reported, so this failure
                // leaves no xray process running.
                val portReady = xrayProcess.waitForPort()
                if (!portReady) {
                    xrayProcess.stop()
                    val msg = "xray SOCKS5 proxy not responding on port 10808"
                    AppLogger.error("VpnSvc", msg)
                    mutableErrorMessage.value = msg
                    mutableConnectionState.value = ConnectionState.ERROR
                    return@launch
                }
                AppLogger.debug("VpnSvc", "Step 2: xray ready")

                // SYSTEM_PROXY turns on the OS proxy, PROXY_ONLY changes nothing on the system,
                // and every other mode, TUN included, starts the TUN interface.
                when (mode) {
                    ConnectMode.SYSTEM_PROXY -> {
                        AppLogger.debug("VpnSvc", "Step 3: Enabling system proxy...")
                        PlatformSystemProxy.enableProxy()
                    }
                    ConnectMode.PROXY_ONLY -> {
                        AppLogger.debug("VpnSvc", "Step 3: Proxy Only — nothing to do")
                    }
                    else -> {
                        AppLogger.debug("VpnSvc", "Step 3: Starting TUN (timeout 150s — includes password prompt)...")
                        // The limit covers the whole TUN start, including any interactive password
                        // prompt; on expiry withTimeoutOrNull yields null, which is handled apart
                        // from a failed Result.
                        val result = withTimeoutOrNull(150_000) {
                            tunManager.start(serverHost = config.address, fragment = fragment, logLevel = logLevel ?: "warning", username = username, password = password)
                        }
                        if (result == null) {
                            xrayProcess.stop()
                            val msg = "TUN setup timed out (150s)"
                            AppLogger.error("VpnSvc", msg)
                            mutableErrorMessage.value = msg
                            mutableConnectionState.value = ConnectionState.ERROR
                            return@launch
                        }
                        // A failed TUN start also stops xray, so the attempt ends with neither
                        // part running.
                        result.onFailure { e ->
                            xrayProcess.stop()
                            val msg = when (e) {
                                // A permission refusal gets its own message; every other error
                                // shows its own message.
                                is TunPermissionException -> "TUN requires administrator password. Click Connect and enter your macOS password in the dialog."
                                else -> "Failed to start TUN: ${e.message}"
                            }
                            AppLogger.error("VpnSvc", msg)
                            mutableErrorMessage.value = msg
                            mutableConnectionState.value = ConnectionState.ERROR
                            return@launch
                        }
                        AppLogger.debug("VpnSvc", "Step 3: TUN started")
                    }
                }

                AppLogger.info("VpnSvc", "Connected!")
                // CONNECTED must be set before startTrafficPolling, because the poller's loop runs
                // only while the state is CONNECTED.
                mutableConnectionState.value = ConnectionState.CONNECTED
                mutableConnectedSince.value = System.currentTimeMillis()
                startTrafficPolling()
            } catch (e: Exception) {
                // Any other exception from the steps becomes ERROR with its message.
                val msg = "Connection error: ${e.message}"
                AppLogger.error("VpnSvc", msg)
                mutableErrorMessage.value = msg
                mutableConnectionState.value = ConnectionState.ERROR
            }
        }
    }

    /**
     * Returns early during any transition; otherwise it sets DISCONNECTING synchronously and does
     * the teardown in the background.
     */
    fun disconnect() {
        if (isTransitioning()) return
        mutableConnectionState.value = ConnectionState.DISCONNECTING
        scope.launch {
            // Polling stops first, which also clears the traffic snapshot.
            stopTrafficPolling()
            try {
                // TUN and system proxy are both switched off whatever connectMode was, then xray,
                // which they route through, is stopped last.
                tunManager.stop()
                PlatformSystemProxy.disableProxy()
                xrayProcess.stop()
                mutableConnectionState.value = ConnectionState.DISCONNECTED
                mutableCurrentConfig.value = null
                mutableConnectedSince.value = null
                mutableTrafficStats.value = Session()
                mutableErrorMessage.value = null
            } catch (_: Exception) {
                // If an earlier step threw, the proxy and xray steps run again and the state still
                // ends at DISCONNECTED; the error message is not cleared on this path.
                PlatformSystemProxy.disableProxy()
                xrayProcess.stop()
                mutableConnectionState.value = ConnectionState.DISCONNECTED
                mutableCurrentConfig.value = null
                mutableConnectedSince.value = null
            }
        }
    }

    /**
     * Synchronous teardown: each step swallows its own exception so one failure does not skip the
     * rest, and runBlocking waits for the suspending TUN stop. Config, start time and traffic
     * fields are not reset here.
     */
    fun stopAll() {
        try { PlatformSystemProxy.disableProxy() } catch (_: Exception) {}
        try { runBlocking { tunManager.stop() } } catch (_: Exception) {}
        try { xrayProcess.stop() } catch (_: Exception) {}
        mutableConnectionState.value = ConnectionState.DISCONNECTED
    }

    /**
     * Acts only from CONNECTED and outside a transition. RECONNECTING is set at once so disconnect
     * and further reconnects are refused, then teardown runs in the background with each failure
     * ignored before connect is called.
     */
    fun reconnect(config: VLESSConfig, configJson: String, mode: ConnectMode, fullTunnel: Boolean, dnsServer: String, bypassRules: String?, logLevel: String?,
                  fragment: Boolean = false, username: String? = null, password: String? = null) {
        if (isTransitioning()) return
        // From DISCONNECTED or ERROR there is no session to restart, so nothing happens.
        if (connectionState.value != ConnectionState.CONNECTED) return

        connectMode = mode
        mutableConnectionState.value = ConnectionState.RECONNECTING
        scope.launch {
            stopTrafficPolling()
            try { tunManager.stop() } catch (_: Exception) {}
            try { PlatformSystemProxy.disableProxy() } catch (_: Exception) {}
            try { xrayProcess.stop() } catch (_: Exception) {}
            // connect() refuses to run while the state is RECONNECTING
            mutableConnectionState.value = ConnectionState.DISCONNECTED
            // connect launches its own coroutine on the same scope, so this one finishes right
            // after handing over.
            connect(config, configJson, mode, fullTunnel, dnsServer, bypassRules, logLevel, fragment, username, password)
        }
    }

    /**
     * Update the connect mode (SYSTEM_PROXY or TUN).
     * If currently connected, disconnects and connects again with the new mode.
     */
    suspend fun setConnectMode(newMode: ConnectMode) {
        // Config and state are captured before disconnect changes them.
        val config = mutableCurrentConfig.value
        val wasConnected = mutableConnectionState.value == ConnectionState.CONNECTED

        // When not connected, only the stored mode changes; it is used by the next connect.
        if (!wasConnected) {
            connectMode = newMode
            return
        }

        // Stop everything — don't keep a broken old state
        disconnect()

        // The JSON is rebuilt from the saved config with default VpnSettings, so JSON supplied to
        // an earlier connect is not reused; fullTunnel, DNS, bypass rules and log level are fixed
        // values here.
        if (config != null) {
            // connect() with the new mode — same config, new mode
            val configJson = XrayConfigBuilder.buildConfig(config, null, VpnSettings(), null)
            connect(config, configJson, newMode, true, "UDP|1.1.1.1", "", "Warning")
        }
    }

    // ─── Traffic monitoring ───

    /**
     * Polls traffic counters once per second while connected and publishes
     * the per-second rates and totals.
     */
    private fun startTrafficPolling() {
        // A separate scope, so the poller is stopped only through trafficJob and not by anything
        // done to the controller's scope.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        trafficJob = scope.launch {
            // Zero means no earlier sample, so the first reading reports a rate of 0 instead of
            // the whole total.
            var lastUplink = 0L
            var lastDownlink = 0L
            // Cancellation ends the loop, and so does the state leaving CONNECTED.
            while (isActive && mutableConnectionState.value == ConnectionState.CONNECTED) {
                delay(1000)

                // In TUN mode prefer the TUN counters; otherwise fall back to xray stats.
                val stats = if (connectMode == ConnectMode.TUN) {
                    readTrafficStats()
                } else null

                // When the mode is not TUN, or the TUN counters cannot be read, xray stats are
                // used.
                val statsPair = stats ?: fetchXrayStats()

                if (statsPair != null) {
                    // Worked example: uplink totals of 5000 and then 7500 one second later publish
                    // 2500 bytes per second and a total of 7500.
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

    /**
     * The handle is nulled after cancelling so the next start replaces it, and the published
     * snapshot returns to zeros.
     */
    private fun stopTrafficPolling() {
        trafficJob?.cancel()
        trafficJob = null
        mutableTrafficStats.value = Session()
    }

    /**
     * Query xray for traffic totals (uplink, downlink).
     */
    private fun fetchXrayStats(): Pair<Long, Long>? {
        // The xray stats API is tried first; when it yields null, tx and rx from IncyCore.getStats
        // become uplink and downlink, so this fallback always yields a pair.
        return queryXrayStats() ?: IncyCore.getStats().let { Pair(it.txBytes, it.rxBytes) }
    }
    /**
     * Reads the kernel's byte counters for tun_incy from sysfs as (tx, rx), meaning (uplink,
     * downlink). It returns null when either file is missing and counts an unparsable value as 0.
     */
    private fun readLinuxStats(): Pair<Long, Long>? {
        return try {
            val txFile = File("/sys/class/net/tun_incy/statistics/tx_bytes")
            val rxFile = File("/sys/class/net/tun_incy/statistics/rx_bytes")
            if (!txFile.exists() || !rxFile.exists()) return null
            val up = txFile.readText().trim().toLongOrNull() ?: 0L
            val down = rxFile.readText().trim().toLongOrNull() ?: 0L
            Pair(up, down)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Works only with the macOS manager while it has an active interface name; runs netstat for
     * that interface and uses the first line starting with the name.
     */
    private fun readMacStats(): Pair<Long, Long>? {
        val mgr = tunManager as? MacTunManager ?: return null
        val tun = mgr.activeTunName ?: return null
        return try {
            val proc = ProcessBuilder("netstat", "-ib", "-I", tun)
                .redirectErrorStream(true).start()
            val output = proc.inputStream.bufferedReader().readText()
            // If the process is still running after the wait, exitValue throws and the catch turns
            // that into null.
            proc.waitFor(5, TimeUnit.SECONDS)
            if (proc.exitValue() != 0) return null
            val dataLine = output.lines().filter { it.startsWith(tun) }.firstOrNull() ?: return null
            val cols = dataLine.trim().split(Regex("\\s+"))
            // The byte counter columns shift by one depending on the line layout
            val ibytesIdx: Int
            val obytesIdx: Int
            // Example: a row with 9 or more columns whose column 3 is 12 reads in-bytes from
            // column 5 and out-bytes from column 8; a row whose column 3 is not a positive number
            // uses columns 6 and 9.
            if (cols.size >= 9 && cols[3].toLongOrNull() != null && cols[3].toLong() > 0) {
                // col[5]=Ibytes, col[8]=Obytes
                ibytesIdx = 5; obytesIdx = 8
            } else {
                ibytesIdx = 6; obytesIdx = 9
            }
            if (cols.size <= obytesIdx) return null
            val rx = cols[ibytesIdx].toLongOrNull() ?: 0L
            val tx = cols[obytesIdx].toLongOrNull() ?: 0L
            // Returned as (tx, rx) to match the (uplink, downlink) order the poller expects.
            Pair(tx, rx)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Asks PowerShell for the tun_incy adapter statistics in list form and returns (sent,
     * received). It returns null on a non-zero exit or output without SentBytes, so
     * readTrafficStats can try netsh.
     */
    private fun readWindowsStats(): Pair<Long, Long>? {
        return try {
            val proc = ProcessBuilder(
                "powershell", "-NoProfile", "-Command",
                "Get-NetAdapterStatistics -Name 'tun_incy' | Select-Object SentBytes,ReceivedBytes | Format-List"
            ).redirectErrorStream(true).start()
            val output = proc.inputStream.bufferedReader().readText()
            proc.waitFor(5, TimeUnit.SECONDS)
            if (proc.exitValue() != 0 || !output.contains("SentBytes")) return null
            // Parse "SentBytes : 1234\nReceivedBytes : 5678"
            var sent = 0L
            var recv = 0L
            // A later matching line overwrites an earlier value, and a missing ReceivedBytes line
            // leaves 0.
            output.lines().forEach { line ->
                val trimmed = line.trim()
                if (trimmed.startsWith("SentBytes")) {
                    sent = trimmed.substringAfter(":").trim().toLongOrNull() ?: 0L
                } else if (trimmed.startsWith("ReceivedBytes")) {
                    recv = trimmed.substringAfter(":").trim().toLongOrNull() ?: 0L
                }
            }
            Pair(sent, recv)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Uses the first line mentioning tun_incy, reading column 2 as bytes in and column 3 as bytes
     * out. The pair is swapped to (out, in) to match (uplink, downlink).
     */
    private fun readNetshStats(): Pair<Long, Long>? {
        return try {
            val proc = ProcessBuilder(
                "netsh", "interface", "ipv4", "show", "subinterfaces"
            ).redirectErrorStream(true).start()
            val output = proc.inputStream.bufferedReader().readText()
            proc.waitFor(5, TimeUnit.SECONDS)
            if (proc.exitValue() != 0) return null
            val dataLine = output.lines().find { it.contains("tun_incy") } ?: return null
            val cols = dataLine.trim().split(Regex("\\s+"))
            if (cols.size < 4) return null
            // BytesIn = column index 2, BytesOut = column index 3 (0-based)
            val bytesIn = cols[2].toLongOrNull() ?: 0L
            val bytesOut = cols[3].toLongOrNull() ?: 0L
            Pair(bytesOut, bytesIn)
        } catch (_: Exception) { null }
    }

    /**
     * Runs statsquery with the bundled xray binary against the local API address. On macOS a
     * binary under platformDir/macos is preferred when it exists; otherwise the one directly under
     * platformDir is used.
     */
    private fun queryXrayStats(): Pair<Long, Long>? {
        return try {
            val xrayName = if (OsDetector.isWindows()) "xray.exe" else "xray"
            val macPath = if (OsDetector.isMac()) File(File(AppPaths.platformDir, "macos"), xrayName) else null
            val xrayPath = if (macPath != null && macPath.exists()) macPath
                           else File(AppPaths.platformDir, xrayName)
            if (!xrayPath.exists()) return null
            val pb = ProcessBuilder(
                xrayPath.absolutePath, "api", "statsquery",
                "--server=127.0.0.1:10813",
                "-pattern", ""
            ).redirectErrorStream(true)
            pb.environment()["XRAY_LOCATION_ASSET"] = AppPaths.geoSitePath
            val proc = pb.start()
            // Output is read on another thread during the wait, so a full pipe cannot stall the
            // process before the 3-second limit; a process still running then is killed.
            val outputFuture = CompletableFuture.supplyAsync { proc.readProcessOutput() }
            if (!proc.waitFor(3, TimeUnit.SECONDS)) { proc.destroyForcibly(); return null }
            val out = try {
                outputFuture.get(1, TimeUnit.SECONDS)
            } catch (_: Exception) {
                null
            } ?: return null
            if (proc.exitValue() != 0) return null

            // A name line sets the current counter name, taken from between the first pair of
            // quotes. Each following value line adds to upload or download only for outbound names
            // ending in uplink or downlink; names containing api are skipped. Two outbound uplink
            // counters of 300 and 200 give upload 500.
            var upload = 0L; var download = 0L; var name = ""
            out.lines().forEach { line ->
                val trimmed = line.trim()
                when {
                    trimmed.startsWith("name:") -> name = trimmed.substringAfter("\"").substringBefore("\"")
                    trimmed.startsWith("value:") -> {
                        val v = trimmed.substringAfter("value:").trim().toLongOrNull() ?: 0L
                        if (name.contains("api")) { /* skip */ }
                        else if (name.startsWith("outbound>>>") && name.endsWith("uplink")) upload += v
                        else if (name.startsWith("outbound>>>") && name.endsWith("downlink")) download += v
                    }
                }
            }
            // Both totals at zero return null, so fetchXrayStats uses IncyCore stats.
            if (upload > 0 || download > 0) Pair(upload, download) else null
        } catch (_: Exception) { null }
    }

    /**
     * Reads the merged stdout and stderr until the process closes the stream.
     */
    private fun Process.readProcessOutput(): String {
        return inputStream.bufferedReader().readText()
    }

    /**
     * Chooses the reader by OS: macOS uses netstat, Windows tries PowerShell and then netsh, and
     * any other OS uses Linux sysfs.
     */
    private fun readTrafficStats(): Pair<Long, Long>? {
        if (OsDetector.isMac()) return readMacStats()
        if (OsDetector.isWindows()) return readWindowsStats() ?: readNetshStats()
        return readLinuxStats()
    }
}
