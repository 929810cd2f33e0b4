package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.domain.model.ConnectMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.Session
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.OsDetector
import llc.itdev.incy.platform.ProxyControl
import llc.itdev.incy.platform.XrayController
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.io.readText
import kotlin.text.Regex

/**
 * Process-wide connection controller: one xray process and one platform tunnel manager are shared
 * by every caller, and all state is published through the read-only flows below.
 */
object VpnController {

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState = _connectionState.asStateFlow()

    private val _trafficStats = MutableStateFlow(Session())
    val trafficStats = _trafficStats.asStateFlow()

    private val _currentConfig = MutableStateFlow<VLESSConfig?>(null)
    private val _connectedSince = MutableStateFlow<Long?>(null)
    val connectedSince = _connectedSince.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()

    private val xrayProcess = XrayProcessManager()
    private val tunManager: XrayController = when {
        OsDetector.isMac() -> MacTunManager()
        OsDetector.isWindows() -> WindowsTunManager()
        else -> TunnelManager()
    }
    /**
     * SupervisorJob keeps one failed child from cancelling the scope and later connects.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var connectJob: Job? = null
    private var connectMode: ConnectMode = ConnectMode.TUN
    private var bypassList: List<String> = emptyList()

    val isTransitioning: Boolean
        get() = connectionState.value == ConnectionState.CONNECTING
            || connectionState.value == ConnectionState.DISCONNECTING
            || connectionState.value == ConnectionState.RECONNECTING

    fun beginConnecting() {
        _connectionState.value = ConnectionState.CONNECTING
        _errorMessage.value = null
    }

    /**
     * The message is set before the state, so an observer reacting to ERROR already sees the
     * message.
     */
    fun fail(message: String) {
        _errorMessage.value = message
        _connectionState.value = ConnectionState.ERROR
    }

    fun connect(config: VLESSConfig, configJson: String?, mode: ConnectMode, fullTunnel: Boolean, dnsServer: String, bypassRules: String?, logLevel: String?) {
        // CONNECTING is deliberately not refused here, because beginConnecting() sets it before
        // connect() is called. Only a teardown in progress blocks a new connect.
        if (connectionState.value == ConnectionState.DISCONNECTING
            || connectionState.value == ConnectionState.RECONNECTING
        ) {
            AppLogger.warn("VpnSvc", "connect() skipped — already transitioning (${connectionState.value})")
            return
        }

        AppLogger.info("VpnSvc", "connect() server=${config.serverAddress()}, mode=$mode")
        _currentConfig.value = config
        _connectionState.value = ConnectionState.CONNECTING
        _errorMessage.value = null
        connectMode = mode

        val json = configJson ?: XrayConfigBuilder.buildConfig(config)

        scope.launch {
            try {
                AppLogger.debug("VpnSvc", "Step 1: Starting xray...")
                xrayProcess.start(json).onFailure { e ->
                    val msg = "Failed to start xray: ${e.message}"
                    AppLogger.error("VpnSvc", msg)
                    _errorMessage.value = msg
                    _connectionState.value = ConnectionState.ERROR
                    return@launch
                }

                AppLogger.debug("VpnSvc", "Step 2: Waiting for xray SOCKS5 on :10808...")
                val portReady = xrayProcess.waitForPort()
                if (!portReady) {
                    xrayProcess.stop()
                    val msg = "xray SOCKS5 proxy not responding on port 10808"
                    AppLogger.error("VpnSvc", msg)
                    _errorMessage.value = msg
                    _connectionState.value = ConnectionState.ERROR
                    return@launch
                }
                AppLogger.debug("VpnSvc", "Step 2: xray ready")

                when (mode) {
                    ConnectMode.SYSTEM_PROXY -> {
                        AppLogger.debug("VpnSvc", "Step 3: Enabling system proxy...")
                        ProxyControl.enableProxy()
                    }
                    ConnectMode.PROXY_ONLY -> {
                        AppLogger.debug("VpnSvc", "Step 3: Proxy Only — nothing to do")
                    }
                    else -> {
                        AppLogger.debug("VpnSvc", "Step 3: Starting TUN (timeout 150s — includes password prompt)...")
                        // A null result means the 150 s limit expired. That limit also covers the
                        // time spent waiting for a password prompt.
                        val result = withTimeoutOrNull(150_000) {
                            tunManager.connect(config, fullTunnel = fullTunnel, dnsServer = dnsServer, bypassRules = bypassRules, logLevel = logLevel)
                        }
                        if (result == null) {
                            // xray is stopped on every failure after it started, so a failed
                            // connect never leaves it running.
                            xrayProcess.stop()
                            val msg = "TUN setup timed out (150s)"
                            AppLogger.error("VpnSvc", msg)
                            _errorMessage.value = msg
                            _connectionState.value = ConnectionState.ERROR
                            return@launch
                        }
                        // onFailure is inline, so return@launch leaves the coroutine and skips the
                        // CONNECTED steps.
                        result.onFailure { e ->
                            xrayProcess.stop()
                            val msg = "Failed to start TUN: ${e.message}"
                            AppLogger.error("VpnSvc", msg)
                            _errorMessage.value = msg
                            _connectionState.value = ConnectionState.ERROR
                            return@launch
                        }
                        AppLogger.debug("VpnSvc", "Step 3: TUN started")
                    }
                }

                AppLogger.info("VpnSvc", "Connected!")
                _connectionState.value = ConnectionState.CONNECTED
                _connectedSince.value = System.currentTimeMillis()
                startTrafficPolling()
            } catch (e: Exception) {
                val msg = "Connection error: ${e.message}"
                AppLogger.error("VpnSvc", msg)
                _errorMessage.value = msg
                _connectionState.value = ConnectionState.ERROR
            }
        }
    }

    fun disconnect() {
        // Ignored during any transition, including CONNECTING, so a connect in progress cannot be
        // interrupted from here.
        if (isTransitioning) return
        _connectionState.value = ConnectionState.DISCONNECTING
        scope.launch {
            stopTrafficPolling()
            try {
                // Teardown runs in the reverse order of startup: tunnel, then proxy, then xray.
                // The proxy is disabled whatever mode was used.
                tunManager.disconnect()
                ProxyControl.disableProxy()
                xrayProcess.stop()
                _connectionState.value = ConnectionState.DISCONNECTED
                _currentConfig.value = null
                _connectedSince.value = null
                _trafficStats.value = Session()
                _errorMessage.value = null
            } catch (_: Exception) {
                ProxyControl.disableProxy()
                xrayProcess.stop()
                _connectionState.value = ConnectionState.DISCONNECTED
                _currentConfig.value = null
                _connectedSince.value = null
            }
        }
    }

    /**
     * Runs synchronously and blocks the calling thread on the tunnel teardown. Each step is
     * isolated so one failure does not skip the rest. Polling, config and stats are left as they
     * are.
     */
    fun stopAll() {
        try { ProxyControl.disableProxy() } catch (_: Exception) {}
        try { runBlocking { tunManager.disconnect() } } catch (_: Exception) {}
        try { xrayProcess.stop() } catch (_: Exception) {}
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    fun reconnect(config: VLESSConfig, configJson: String, mode: ConnectMode, fullTunnel: Boolean, dnsServer: String, bypassRules: String?, logLevel: String?) {
        if (isTransitioning) return
        // Only a live connection can be reconnected. From any other state the call does nothing.
        if (connectionState.value != ConnectionState.CONNECTED) return

        connectMode = mode
        _connectionState.value = ConnectionState.RECONNECTING
        scope.launch {
            stopTrafficPolling()
            try { tunManager.disconnect() } catch (_: Exception) {}
            try { ProxyControl.disableProxy() } catch (_: Exception) {}
            try { xrayProcess.stop() } catch (_: Exception) {}
            // connect() refuses to run while the state is RECONNECTING
            _connectionState.value = ConnectionState.DISCONNECTED
            connect(config, configJson, mode, fullTunnel, dnsServer, bypassRules, logLevel)
        }
    }

    private fun startTrafficPolling() {
        connectJob = scope.launch {
            while (isActive) {
                // Only TUN mode has an interface to read counters from, and it falls back to
                // xray's own counters. The other modes always use xray counters.
                val stats = if (connectMode == ConnectMode.TUN) readTrafficStats() ?: queryXrayStats()
                            else queryXrayStats()
                // A null reading keeps the previous stats rather than resetting them to zero.
                if (stats != null) {
                    _trafficStats.value = Session(stats.first, stats.second)
                }
                delay(1000)
            }
        }
    }

    private fun stopTrafficPolling() {
        connectJob?.cancel()
        connectJob = null
    }

    private fun readLinuxStats(): Pair<Long, Long>? {
        return try {
            val txFile = java.io.File("/sys/class/net/tun_incy/statistics/tx_bytes")
            val rxFile = java.io.File("/sys/class/net/tun_incy/statistics/rx_bytes")
            if (!txFile.exists() || !rxFile.exists()) return null
            // These counters are cumulative since the interface was created. Unparsable text
            // counts as 0.
            val up = txFile.readText().trim().toLongOrNull() ?: 0L
            val down = rxFile.readText().trim().toLongOrNull() ?: 0L
            Pair(up, down)
        } catch (_: Exception) {
            null
        }
    }

    private fun readMacStats(): Pair<Long, Long>? {
        // Returns null unless the active manager is a MacTunManager that reports a tunnel name.
        val mgr = tunManager as? MacTunManager ?: return null
        val tun = mgr.getTunName() ?: return null
        return try {
            val proc = ProcessBuilder("netstat", "-ib", "-I", tun)
                .redirectErrorStream(true).start()
            val lines = proc.inputStream.bufferedReader().readText()
            // Output is read to the end before waiting. If the process has not exited, exitValue()
            // throws, which yields null.
            proc.waitFor(5, TimeUnit.SECONDS)
            if (proc.exitValue() != 0) return null
            // Only the first line starting with the interface name is used.
            val dataLine = lines.lines().filter { it.startsWith(tun) }.firstOrNull() ?: return null
            val cols = dataLine.trim().split(Regex("\\s+"))
            // The byte counter columns shift by one depending on the line layout
            val ibytesIdx: Int
            val obytesIdx: Int
            // The column layout is chosen from column 3. When it holds a positive number, the byte
            // counters are at 5 and 8, otherwise at 6 and 9. The size check below keeps the larger
            // indexes in range.
            if (cols.size >= 9 && cols[3].toLongOrNull() != null && cols[3].toLong() > 0) {
                // col[5]=Ibytes, col[8]=Obytes
                ibytesIdx = 5; obytesIdx = 8
            } else {
                ibytesIdx = 6; obytesIdx = 9
            }
            if (cols.size <= obytesIdx) return null
            val rx = cols[ibytesIdx].toLongOrNull() ?: 0L
            val tx = cols[obytesIdx].toLongOrNull() ?: 0L
            // Returned as (sent, received) to match the (up, down) order of the other readers.
            Pair(tx, rx)
        } catch (_: Exception) {
            null
        }
    }

    private fun readWindowsStats(): Pair<Long, Long>? {
        return try {
            val proc = ProcessBuilder(
                "powershell", "-NoProfile", "-Command",
                "Get-NetAdapterStatistics -Name 'tun_incy' | Select-Object SentBytes,ReceivedBytes | Format-List"
            ).redirectErrorStream(true).start()
            val lines = proc.inputStream.bufferedReader().readText()
            proc.waitFor(5, TimeUnit.SECONDS)
            // Without "SentBytes" the adapter was not found, and returning null lets the netsh
            // fallback run.
            if (proc.exitValue() != 0 || !lines.contains("SentBytes")) return null
            // Parse "SentBytes : 1234\nReceivedBytes : 5678"
            var sent = 0L
            var recv = 0L
            lines.lines().forEach { line ->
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

    private fun readNetshStats(): Pair<Long, Long>? {
        return try {
            val proc = ProcessBuilder(
                "netsh", "interface", "ipv4", "show", "subinterfaces"
            ).redirectErrorStream(true).start()
            val lines = proc.inputStream.bufferedReader().readText()
            proc.waitFor(5, TimeUnit.SECONDS)
            if (proc.exitValue() != 0) return null
            val dataLine = lines.lines().find { it.contains("tun_incy") } ?: return null
            val cols = dataLine.trim().split(Regex("\\s+"))
            // BytesIn and BytesOut need at least four columns.
            if (cols.size < 4) return null
            // BytesIn = column index 2, BytesOut = column index 3 (0-based)
            val bytesIn = cols[2].toLongOrNull() ?: 0L
            val bytesOut = cols[3].toLongOrNull() ?: 0L
            // Swapped to (out, in) so the pair is (up, down) like the other readers.
            Pair(bytesOut, bytesIn)
        } catch (_: Exception) { null }
    }

    private fun queryXrayStats(): Pair<Long, Long>? {
        return try {
            val xrayName = if (OsDetector.isWindows()) "xray.exe" else "xray"
            // On macOS the binary in the "macos" subfolder is preferred when present. Otherwise
            // the one in the platform folder is used.
            val macPath = if (OsDetector.isMac()) File(File(AppPaths.getPlatformDir(), "macos"), xrayName) else null
            val xrayPath = if (macPath != null && macPath.exists()) macPath
                           else File(AppPaths.getPlatformDir(), xrayName)
            if (!xrayPath.exists()) return null
            val pb = ProcessBuilder(
                xrayPath.absolutePath, "api", "statsquery",
                "--server=127.0.0.1:10813",
                "-pattern", ""
            ).redirectErrorStream(true)
            pb.environment()["XRAY_LOCATION_ASSET"] = AppPaths.getGeoSitePath()
            val proc = pb.start()
            // The output is drained on another thread, so the 3 s wait cannot stall on a full
            // pipe. A process still running after that is killed.
            val outputFuture = CompletableFuture.supplyAsync { proc.readProcessOutput() }
            if (!proc.waitFor(3, TimeUnit.SECONDS)) { proc.destroyForcibly(); return null }
            val out = try {
                outputFuture.get(1, TimeUnit.SECONDS)
            } catch (_: Exception) {
                null
            } ?: return null
            if (proc.exitValue() != 0) return null

            // Each "value:" line is attributed to the most recent "name:" line, so the output must
            // list the name before its value.
            var upload = 0L; var download = 0L; var name = ""
            out.lines().forEach { line ->
                val trimmed = line.trim()
                when {
                    trimmed.startsWith("name:") -> name = trimmed.substringAfter("\"").substringBefore("\"")
                    trimmed.startsWith("value:") -> {
                        val v = trimmed.substringAfter("value:").trim().toLongOrNull() ?: 0L
                        // Counters with "api" in the name are skipped. Uplink and downlink values
                        // are summed across all outbound>>> counters.
                        if (name.contains("api")) { /* skip */ }
                        else if (name.startsWith("outbound>>>") && name.endsWith("uplink")) upload += v
                        else if (name.startsWith("outbound>>>") && name.endsWith("downlink")) download += v
                    }
                }
            }
            // Zero traffic in both directions is reported as null, which keeps the previous stats
            // on screen.
            if (upload > 0 || download > 0) Pair(upload, download) else null
        } catch (_: Exception) { null }
    }

    private fun Process.readProcessOutput(): String {
        return inputStream.bufferedReader().readText()
    }

    private fun readTrafficStats(): Pair<Long, Long>? {
        if (OsDetector.isMac()) return readMacStats()
        // Windows falls back to netsh when the PowerShell query yields nothing.
        if (OsDetector.isWindows()) return readWindowsStats() ?: readNetshStats()
        return readLinuxStats()
    }
}
