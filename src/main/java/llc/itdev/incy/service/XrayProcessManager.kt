/*
 * Runs xray through the IncyCore native library and exposes its running state and log lines as
 * StateFlows. start writes the config file, loads the library if needed and starts xray. It then
 * launches a log-file tailer into job and an exit watchdog into watchdog, and checks once more
 * after 300 ms. stop cancels both coroutines, stops xray if it still reports running, and clears
 * the running flag. Every log line goes through appendLog, which updates logs and forwards to
 * AppLogger.
 */
package llc.itdev.incy.service

import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.platform.AppPaths

/**
 * Manages xray proxy via incycore native library.
 * Uses IncyCore.xrayStart/xrayStop.
 */
class XrayProcessManager {

    /**
     * SupervisorJob keeps a failure in one child from cancelling the other; IO suits the blocking
     * file reads.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null
    private var watchdog: Job? = null

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs: StateFlow<List<String>> = _logs.asStateFlow()

    fun start(config: String): Result<Unit> {
        // Calling start while running restarts xray, and that stop also appends its own "xray
        // stopped" log line.
        if (_running.value) stop()
        return try {
            // init is tried only when the library is not loaded yet; if it fails, nothing is
            // written to disk.
            if (!IncyCore.isNativeLoaded() && !IncyCore.init()) {
                return Result.failure(Exception("Failed to load incycore native library"))
            }

            val configFile = AppPaths.xrayConfigFile
            configFile.parentFile?.mkdirs()
            // The file's directory is also where the tailer looks for xray.log below.
            configFile.writeText(config)

            IncyCore.initGeoFiles()

            AppLogger.info("XrayProc", "Starting xray via incycore...")
            // A null return means success; any other string is used as the failure message.
            val error = IncyCore.xrayStart(config)
            if (error != null) {
                AppLogger.error("XrayProc", "xray start failed: $error")
                appendLog("[XrayProcessManager] xray start failed: $error")
                return Result.failure(Exception(error))
            }

            // Set before the quick check below, which may set it back to false.
            _running.value = true
            appendLog("[XrayProcessManager] xray started via incycore")
            AppLogger.info("XrayProc", "xray started, version: ${IncyCore.getXrayVersion()}")

            // Cancels any tailer or watchdog left from an earlier start before new ones are
            // launched.
            job?.cancel()
            watchdog?.cancel()

            // Tail xray's log file
            val logDir = AppPaths.xrayConfigFile.parentFile
            val logFile = logDir?.let { File(it, "xray.log") }
            // Tailing starts only if the log file already exists now; a file created later is not
            // tailed for this start.
            if (logFile != null && logFile.exists()) {
                job = scope.launch {
                    // Starts at the current length so older content is not replayed: 500 bytes
                    // now, 620 later means 120 bytes read from offset 500.
                    var lastSize = logFile.length()
                    while (isActive) {
                        delay(2000)
                        try {
                            if (logFile.exists()) {
                                val newSize = logFile.length()
                                if (newSize > lastSize) {
                                    FileInputStream(logFile).use { fis ->
                                        fis.skip(lastSize)
                                        // Only up to the measured size, since lastSize moves there.
                                        val newData = fis.readNBytes((newSize - lastSize).toInt()).toString(Charsets.UTF_8)
                                        newData.lines().forEach { line ->
                                            if (line.isNotBlank()) appendLog(line)
                                        }
                                    }
                                    lastSize = newSize
                                }
                            }
                        } catch (_: Exception) { }
                    }
                }
            }

            // Watch for unexpected exit
            watchdog = scope.launch {
                // Kept apart from job; stop() cancels it too, so a normal stop is not reported as
                // unexpected. It also ends on its own once xray reports it is no longer running.
                while (isActive) {
                    // An exit is therefore noticed up to about 3 s late.
                    delay(3000)
                    if (!IncyCore.xrayIsRunning()) {
                        _running.value = false
                        appendLog("[XrayProcessManager] xray stopped unexpectedly")
                        break
                    }
                }
            }

            // Quick check
            Thread.sleep(300)
            // This blocks the calling thread for 300 ms, since start is not a suspend function.
            if (!IncyCore.xrayIsRunning()) {
                _running.value = false
                // Only the tailer is cancelled here; the watchdog ends at its next check, because
                // xray is not running.
                job?.cancel()
                return Result.failure(Exception("xray exited immediately after start"))
            }

            Result.success(Unit)
        } catch (e: Exception) {
            _running.value = false
            Result.failure(e)
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        watchdog?.cancel()
        // A stop error is only logged; the state is reset anyway.
        if (IncyCore.xrayIsRunning()) {
            val error = IncyCore.xrayStop()
            if (error != null) {
                AppLogger.error("XrayProc", "xray stop error: $error")
            }
        }
        _running.value = false
        // Appended even when nothing was running.
        appendLog("[XrayProcessManager] xray stopped")
    }

    private fun isPortOpen(port: Int, timeoutMs: Int): Boolean = try {
        // A completed connect to the loopback port means something is listening there.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), timeoutMs) }
        true
    } catch (_: Exception) {
        false
    }

    /**
     * Each attempt may take up to 1 s and the deadline is checked only between attempts, so with
     * the default 10000 ms the wait can run close to 11 s.
     */
    suspend fun waitForPort(port: Int = 10808, timeoutMs: Long = 10000L): Boolean {
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < timeoutMs) {
            if (isPortOpen(port, 1000)) return true
            delay(100)
        }
        return false
    }

    private fun appendLog(line: String) {
        // Builds a new list each time so the StateFlow sees a changed value and emits it; update
        // retries when another thread appended in between, so no line is lost.
        _logs.update { it + line }
        AppLogger.log(line)
    }
}
