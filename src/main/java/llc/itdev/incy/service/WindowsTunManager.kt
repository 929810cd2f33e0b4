/*
 * Brings a TUN-based tunnel up and down on Windows by running an external tunnel executable and
 * steering system routes into it. start does two lookups in parallel: it resolves the server
 * address and finds the default gateway while any leftover tunnel process is killed. It then
 * writes a YAML config, launches the executable, polls netsh until the tunnel interface appears,
 * and installs routes. A failure after launch removes the routes and stops the process. stop
 * reverses these steps and clears the serverIp, gateway and interfaceIndex fields, which start
 * fills and the routing methods read.
 */
package llc.itdev.incy.service

import java.io.File
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.TunController

class WindowsTunManager : TunController {
    /**
     * Handle of the running tunnel executable; set by startProcess, polled by start for liveness
     * and torn down by stopProcess.
     */
    private var tunProcess: Process? = null
    private var watchJob: Job? = null
    /**
     * IO scope whose SupervisorJob keeps a failing output-forwarding job from cancelling the scope
     * itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val configFile: File = File(AppPaths.dataDir, "tunnel.yml")

    /**
     * Filled by start and read by setupRouting and cleanupRouting; stop clears all three only
     * after routing is removed, because cleanupRouting needs serverIp to delete the host route.
     */
    private var serverIp: String? = null
    private var gateway: String? = null
    private var interfaceIndex: String? = null

    /**
     * Becomes true only once routing has succeeded at the end of start, and false as the first
     * step of stop.
     */
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    override suspend fun start(
        port: Int,
        serverHost: String,
        tcpFragment: Boolean,
        logLevel: String,
        username: String?,
        password: String?
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Parallel: gateway detection + server IP resolution (independent work)
            val gwDeferred = async {
                detectGateway()
            }
            // A name that cannot be resolved yields null rather than failing start; setupRouting
            // then just skips the server host route.
            val ipDeferred = async {
                try {
                    InetAddress.getByName(serverHost).hostAddress
                } catch (e: Exception) {
                    System.err.println("[WindowsTunManager] Cannot resolve $serverHost: ${e.message}")
                    null
                }
            }

            // Clean up any leftover hev-socks5-tunnel process
            runSilently("taskkill", "/F", "/IM", "hev-socks5-tunnel.exe")
            // Wait until the process is fully dead (poll, max 10s)
            var polls = 0
            // Polls every 200 ms at most 50 times, about 10 s. A null tasklist result (timeout or
            // error) counts as the process being gone, and after the last poll start continues
            // anyway.
            while (polls < 50) {
                delay(200)
                val check = runCommandText(3, "tasklist", "/FI", "IMAGENAME eq hev-socks5-tunnel.exe", "/NH")
                if (check == null || !check.contains("hev-socks5-tunnel.exe", ignoreCase = true)) break
                polls++
            }

            // Collect results from parallel operations
            gateway = gwDeferred.await()
            serverIp = ipDeferred.await()
            System.err.println("[WindowsTunManager] Gateway: $gateway, Server IP: $serverIp")

            // Write config file
            writeConfig(port, tcpFragment, logLevel, username, password)

            // Start hev-socks5-tunnel process
            startProcess().onFailure { e ->
                return@withContext Result.failure(Exception("Failed to start hev-socks5-tunnel: ${e.message}"))
            }

            // Wait for TUN interface
            var tunFound = false
            // 67 polls of 300 ms give about 20.1 s, the limit named in the failure message below.
            // A dead process ends the wait early with its exit code, and netsh is queried once per
            // poll.
            for (i in 0 until 67) {
                delay(300)
                if (tunProcess?.isAlive != true) {
                    // exitValue can be read because the process is no longer alive; -1 covers a
                    // null handle.
                    return@withContext Result.failure(Exception("hev-socks5-tunnel exited (code ${tunProcess?.exitValue() ?: -1})"))
                }
                interfaceIndex = findTunIndex()
                if (interfaceIndex != null) {
                    tunFound = true
                    break
                }
            }
            // Only the process is stopped here, since no routes have been added yet.
            if (!tunFound) {
                stopProcess()
                return@withContext Result.failure(Exception("TUN interface not found after 20s"))
            }

            System.err.println("[WindowsTunManager] TUN ready, interface index: $interfaceIndex")

            // Setup routing
            setupRouting().getOrElse { e ->
                cleanupRouting()
                // Routes are removed before the process stops because setupRouting can fail after
                // some of its routes were already added.
                stopProcess()
                return@withContext Result.failure(Exception("Failed to set up routing: ${e.message}"))
            }

            _running.value = true
            System.err.println("[WindowsTunManager] TUN started successfully")
            Result.success(Unit)
        } catch (e: Exception) {
            // Any exception, including one thrown during the waits, undoes routing and the
            // process; route deletions ignore failures and stopProcess does nothing without a
            // process, so this works at any stage.
            cleanupRouting()
            stopProcess()
            Result.failure(e)
        }
    }

    /**
     * Works whether or not start completed, for the same reason as the catch block in start.
     */
    override suspend fun stop() = withContext(Dispatchers.IO) {
        _running.value = false
        cleanupRouting()
        stopProcess()
        configFile.delete()
        serverIp = null
        gateway = null
        interfaceIndex = null
    }

    private fun writeConfig(
        port: Int,
        tcpFragment: Boolean,
        logLevel: String,
        username: String?,
        password: String?
    ) {
        // Maps the app's level names to the tunnel's: "WARNING" lowercases to "warning" and
        // becomes "warn", "none" becomes "info", and any unknown value also becomes "warn".
        val hevLogLevel = when (logLevel.lowercase(Locale.ROOT)) {
            "debug" -> "debug"
            "info", "none" -> "info"
            "error" -> "error"
            "warning" -> "warn"
            else -> "warn"
        }
        configFile.parentFile?.mkdirs()
        val content = buildString {
            append("tunnel:\n")
            append("  name: tun_incy\n")
            append("  mtu: 8500\n")
            append("  multi-queue: false\n")
            append("  ipv4: 198.18.0.1\n")
            append("  ipv6: 'fc00::1'\n")
            appendLine()
            append("socks5:\n")
            appendLine("  port: $port")
            append("  address: 127.0.0.1\n")
            append("  udp: 'udp'\n")
            // Credentials are written only when both are non-empty; each is a single-quoted YAML
            // string, so it's is written as 'it''s'.
            if (!username.isNullOrEmpty() && !password.isNullOrEmpty()) {
                appendLine("  username: '${escapeSingleQuotes(username)}'")
                appendLine("  password: '${escapeSingleQuotes(password)}'")
            }
            appendLine()
            append("mapdns:\n")
            append("  address: 198.18.0.2\n")
            append("  port: 53\n")
            append("  network: 240.0.0.0\n")
            append("  netmask: 240.0.0.0\n")
            append("  cache-size: 10000\n")
            appendLine()
            append("misc:\n")
            append("  task-stack-size: 81920\n")
            append("  connect-timeout: 5000\n")
            append("  read-write-timeout: 60000\n")
            appendLine("  log-level: $hevLogLevel")
            // The fragment section is appended only when fragmenting is enabled; otherwise the
            // file ends after the misc section.
            if (tcpFragment) {
                appendLine()
                append("tcp:\n")
                append("  fragment: true\n")
                append("  fragment-length-min: 10\n")
                append("  fragment-length-max: 50\n")
                append("  fragment-interval-min: 10\n")
                append("  fragment-interval-max: 30\n")
            }
        }
        configFile.writeText(content)
        System.err.println("[WindowsTunManager] Config written to: ${configFile.absolutePath}")
        // The password line is masked so credentials do not end up in the log
        val loggedContent = configFile.readText().lines().joinToString("\n") { line ->
            if (line.startsWith("  password:")) "  password: '***'" else line
        }
        System.err.println("[WindowsTunManager] Config content:\n$loggedContent")
    }

    /**
     * Searches the platform directory first, then each PATH directory in order, trying both
     * executable names in each, and takes the first existing file. That file's directory must also
     * hold wintun.dll, while a missing msys-2.0.dll only logs a warning.
     */
    private fun startProcess(): Result<Unit> {
        return try {
            // Look in the bin directory first
            val names = listOf("hev-socks5-tunnel.exe", "tun2socks.exe")
            var exe: File? = null
            for (name in names) {
                val candidate = File(AppPaths.platformDir, name)
                if (candidate.exists()) { exe = candidate; break }
            }
            // Also check system PATH
            if (exe == null) {
                val pathDirs = System.getenv("PATH")?.split(File.pathSeparator) ?: emptyList()
                for (dir in pathDirs) {
                    for (name in names) {
                        val candidate = File(dir, name)
                        if (candidate.exists()) { exe = candidate; break }
                    }
                    if (exe != null) break
                }
            }
            val found = exe ?: return Result.failure(Exception("hev-socks5-tunnel.exe not found in ${AppPaths.platformDir.absolutePath}"))
            // Verify dependencies
            val wintun = File(found.parentFile, "wintun.dll")
            if (!wintun.exists()) return Result.failure(Exception("wintun.dll not found in ${found.parentFile.absolutePath}"))
            val msys = File(found.parentFile, "msys-2.0.dll")
            if (!msys.exists()) System.err.println("[WindowsTunManager] WARNING: msys-2.0.dll not found")

            // The process runs from the executable's directory with the config path as its only
            // argument; merging stderr into stdout lets one reader forward everything.
            val pb = ProcessBuilder(found.absolutePath, configFile.absolutePath)
            pb.directory(found.parentFile)
            pb.redirectErrorStream(true)
            val p = pb.start()
            tunProcess = p
            // Forward the tunnel's output to the log
            watchJob = scope.launch {
                runCatching {
                    p.inputStream.bufferedReader().forEachLine { line -> logLine(line) }
                }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    internal fun logLine(line: String) {
        AppLogger.log(line)
    }

    /**
     * Asks the process to exit and waits up to 5 s, then kills it forcibly and waits up to 3 s
     * more. tunProcess is cleared in every case.
     */
    private fun stopProcess() {
        watchJob?.cancel()
        watchJob = null
        tunProcess?.let { process ->
            try {
                process.destroy()
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                    process.waitFor(3, TimeUnit.SECONDS)
                }
            } catch (e: Exception) {
                process.destroyForcibly()
            }
        }
        tunProcess = null
    }

    /**
     * Returns the first column of the first netsh row that mentions tun_incy in any letter case.
     * For example, "  23   25  1500  connected  tun_incy" gives "23". Returns null when the
     * command fails or no row matches.
     */
    private fun findTunIndex(): String? {
        val output = runCommandText(5, "netsh", "interface", "ip", "show", "interfaces")
        if (output != null) {
            for (line in output.lines()) {
                if (line.contains("tun_incy", ignoreCase = true)) {
                    // First column is the interface index
                    val parts = line.trim().split(Regex("\\s+"))
                    if (parts.isNotEmpty()) {
                        return parts[0]
                    }
                }
            }
        }
        return null
    }

    // ── Commands ───────────────────────────────────────────────────────

    /** Runs a command and returns its output, or null on timeout or failure. */
    private fun runCommandText(timeoutSeconds: Long, vararg command: String): String? {
        // Output is read on a separate thread so a full pipe buffer cannot stall the child before
        // waitFor returns. If that read does not finish within 2 s of exit, an empty string is
        // returned rather than null, and the exit code is never checked.
        return try {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = CompletableFuture.supplyAsync {
                try {
                    process.inputStream.bufferedReader().readText()
                } catch (e: Exception) {
                    ""
                }
            }
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                System.err.println("[WindowsTunManager] command timed out (${timeoutSeconds}s): ${command.joinToString(" ")}")
                return null
            }
            try {
                output.get(2, TimeUnit.SECONDS)
            } catch (e: Exception) {
                ""
            }
        } catch (e: Exception) {
            System.err.println("[WindowsTunManager] command failed: ${command.joinToString(" ")} \u2014 ${e.message}")
            null
        }
    }

    /** Runs a command and fails on timeout or a non-zero exit code. */
    private fun runCommand(vararg command: String): Result<String> {
        // Follows the same scheme as runCommandText with a fixed 15 s limit, but a non-zero exit
        // becomes a failure carrying the exit code and output.
        return try {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = CompletableFuture.supplyAsync {
                try {
                    process.inputStream.bufferedReader().readText()
                } catch (e: Exception) {
                    ""
                }
            }
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return Result.failure(Exception("Command timed out (15s): ${command.joinToString(" ")}"))
            }
            val text = try {
                output.get(2, TimeUnit.SECONDS)
            } catch (e: Exception) {
                ""
            }
            val exitCode = process.exitValue()
            if (exitCode == 0) {
                Result.success(text)
            } else {
                Result.failure(Exception("Command failed (exit $exitCode): ${command.joinToString(" ")}\n$text"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Logs each command with a check mark and its trimmed output, or a cross and the error, and
     * passes the result through unchanged.
     */
    private fun runLogged(vararg command: String): Result<String> {
        val result = runCommand(*command)
        val cmdLine = command.joinToString(" ")
        result.onSuccess { out ->
            System.err.println("[WindowsTunManager] \u2713 $cmdLine" + if (out.isNotBlank()) " \u2192 ${out.trim()}" else "")
        }
        result.onFailure { e ->
            System.err.println("[WindowsTunManager] \u2717 $cmdLine \u2192 ${e.message}")
        }
        return result
    }

    /**
     * Result and errors are discarded; used where a failing command does not matter, such as
     * deleting routes that may not exist.
     */
    private fun runSilently(vararg command: String) {
        runCommandText(5, *command)
    }

    // ── Routing ────────────────────────────────────────────────────────

    private fun escapeSingleQuotes(s: String): String = s.replace("'", "''")

    internal fun detectGateway(): String? {
        val ipRegex = Regex("""\d+\.\d+\.\d+\.\d+""")
        // Method 1: route print 0.0.0.0
        // Output columns: Network Destination  Netmask  Gateway  Interface  Metric
        // Filter lines where the destination is exactly 0.0.0.0 and has a gateway
        val routeOutput = runCommandText(5, "route", "print", "0.0.0.0")
        if (routeOutput != null) {
            System.err.println("[WindowsTunManager] route print output:\n$routeOutput")
            for (line in routeOutput.lines()) {
                val parts = line.trim().split(Regex("\\s+"))
                // Format: destination  netmask  gateway  interface  metric (5 columns)
                if (parts.size >= 5 &&
                    parts[0] == "0.0.0.0" &&
                    parts[1] == "0.0.0.0" &&
                    parts[2] != "0.0.0.0" &&
                    ipRegex.matches(parts[2])
                ) {
                    System.err.println("[WindowsTunManager] Gateway detected via route print: ${parts[2]}")
                    return parts[2]
                }
            }
        }

        // Method 2: Get-NetRoute via PowerShell
        val psCommand =
            "Get-NetRoute -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue | Where-Object { \$_.NextHop -ne '0.0.0.0' -and \$_.NextHop -ne '::' } | Sort-Object RouteMetric | Select-Object -First 1 -ExpandProperty NextHop"
        // Returns the next hop of the lowest-metric default route; any output that is not a single
        // dotted IPv4 address after trimming is rejected.
        val psResult = runCommandText(10, "powershell", "-NoProfile", "-Command", psCommand)
        if (psResult != null) {
            val gw = psResult.trim()
            if (ipRegex.matches(gw)) {
                System.err.println("[WindowsTunManager] Gateway detected via Get-NetRoute: $gw")
                return gw
            }
        }

        return null
    }

    /**
     * Needs gateway and interfaceIndex from start. The server and multicast routes are best
     * effort, and setup fails only when both half routes fail.
     */
    private fun setupRouting(): Result<Unit> {
        val gw = gateway ?: return Result.failure(Exception("No default gateway detected"))
        val ifIndex = interfaceIndex ?: return Result.failure(Exception("TUN interface index not found"))

        // Route to server via the original gateway
        val sip = serverIp
        if (sip != null) {
            // This /32 route is more specific than the half routes below, so traffic to the server
            // keeps using the physical gateway instead of entering the tunnel.
            runLogged("route", "add", sip, "mask", "255.255.255.255", gw, "metric", "1")
        }

        // Route local multicast
        runLogged("route", "add", "224.0.0.0", "mask", "240.0.0.0", gw, "metric", "1")

        // Default routes through TUN
        val r1 = runLogged("route", "add", "0.0.0.0", "mask", "128.0.0.0", "198.18.0.1", "if", ifIndex, "metric", "1")
        val r2 = runLogged("route", "add", "128.0.0.0", "mask", "128.0.0.0", "198.18.0.1", "if", ifIndex, "metric", "1")

        if (r1.isFailure && r2.isFailure) {
            return Result.failure(Exception("Failed to add default routes via TUN"))
        }

        // Flush DNS cache
        runSilently("ipconfig", "/flushdns")

        System.err.println("[WindowsTunManager] Routing setup complete (gw=$gw, if=$ifIndex)")
        return Result.success(Unit)
    }

    /**
     * Deletes the routes setupRouting adds, each through runSilently so absent routes are ignored;
     * the server host route can be deleted only while serverIp is still set.
     */
    private fun cleanupRouting() {
        runSilently("route", "delete", "0.0.0.0", "mask", "128.0.0.0", "198.18.0.1")
        runSilently("route", "delete", "128.0.0.0", "mask", "128.0.0.0", "198.18.0.1")
        runSilently("route", "delete", "224.0.0.0", "mask", "240.0.0.0")
        val sip = serverIp
        if (sip != null) {
            runSilently("route", "delete", sip)
        }
        runSilently("ipconfig", "/flushdns")
        System.err.println("[WindowsTunManager] Routing cleaned up")
    }

}
