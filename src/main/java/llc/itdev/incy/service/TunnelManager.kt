/*
 * Starts and stops a process that creates a TUN interface and forwards its traffic to a local
 * SOCKS5 port, and it sets up policy routing so traffic goes through that interface. start writes
 * a YAML config and finds the binary. If the app runs as root, it starts the binary and runs the
 * ip commands itself; otherwise it writes a shell script that does the same work and runs it
 * through pkexec. Either way the child is kept in process, a log reader is started, and the
 * interface is polled for before running becomes true. stop and every failure path share
 * cleanupRoutes and teardown, which delete routing entries, cancel the reader and end the child.
 */
package llc.itdev.incy.service

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.TunController

class TunnelManager : TunController {

    /**
     * Holds either the tunnel binary itself (root path) or the pkexec process running the script;
     * teardown ends whichever it is and resets this to null.
     */
    private var process: Process? = null
    private val configFile: File = File(AppPaths.dataDir, "tunnel.yml")
    private var monitorJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Set true only after the interface exists and routing is installed; stop clears it before any
     * cleanup runs.
     */
    private val _running = MutableStateFlow(false)
    private val running: StateFlow<Boolean> = _running.asStateFlow()

    companion object {
        private const val TUNNEL_IFACE = "tun_incy"
        // Covers the pkexec password prompt as well as interface creation; 120000 ms is the two
        // minutes named in the timeout message.
        private const val SETUP_TIMEOUT_MS = 120000L
        private const val STOP_TIMEOUT_SEC = 3L
    }

    override suspend fun start(
        port: Int,
        serverHost: String,
        fragment: Boolean,
        logLevel: String,
        socksUser: String?,
        socksPass: String?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            writeConfig(port, fragment, logLevel, socksUser, socksPass)

            val binary = findBinary()
                ?: return@withContext Result.failure(Exception("hev-socks5-tunnel binary not found"))

            val isRoot = System.getProperty("user.name") == "root" ||
                try {
                    val status = File("/proc/self/status").readLines()
                        .firstOrNull { it.startsWith("Uid:") }
                    // A line such as "Uid:\t1000\t1000\t1000\t1000" splits into ["Uid:", "1000",
                    // ...], so index 1 is the real UID; a read or parse failure counts as not
                    // root.
                    val parts = status?.split("\t")
                    parts?.getOrNull(1)?.trim() == "0"
                } catch (_: Exception) { false }

            if (isRoot) {
                startDirect(binary)
            } else {
                startWithPkexec(binary)
            }
        } catch (e: Exception) {
            // Any exception, including one from writing the config or starting the process,
            // removes routing entries and ends a started child, so a failed start leaves no
            // half-built tunnel.
            cleanupRoutes()
            teardown()
            Result.failure(e)
        }
    }

    private fun startDirect(binary: File): Result<Unit> {
        // Stale entries from an earlier run go first, because ip rule add does not replace an
        // existing rule and would otherwise stack duplicates.
        cleanupRoutes()

        if (!binary.canExecute()) binary.setExecutable(true)
        val pb = ProcessBuilder(binary.absolutePath, configFile.absolutePath)
            .redirectErrorStream(true)
        process = pb.start()
        monitorProcess(process!!)

        // Gives the child half a second to fail on a bad config or missing privileges before
        // polling starts.
        Thread.sleep(500)
        if (!process!!.isAlive) {
            return Result.failure(Exception("hev-socks5-tunnel exited immediately"))
        }

        // proc is null here, so only the interface check or the timeout ends the wait.
        waitForTunnel(null).onFailure {
            teardown()
            return Result.failure(it)
        }

        // Table 100 sends everything to the tunnel interface, and the rules route every packet not
        // marked 1 through it; the config marks the tunnel's own SOCKS traffic with 1 so that
        // traffic keeps the normal routes. Failures are not reported.
        runCommand("ip", "route", "replace", "default", "dev", TUNNEL_IFACE, "table", "100")
        runCommand("ip", "rule", "add", "not", "fwmark", "1", "table", "100")
        runCommand("ip", "-6", "route", "replace", "default", "dev", TUNNEL_IFACE, "table", "100")
        runCommand("ip", "-6", "rule", "add", "not", "fwmark", "1", "table", "100")

        _running.value = true
        return Result.success(Unit)
    }

    private fun startWithPkexec(binary: File): Result<Unit> {
        val script = File(AppPaths.dataDir, "tun-start.sh")
        script.writeText(buildString {
            appendLine("#!/bin/sh")
            appendLine("# Cleanup stale routes/rules")
            // Errors are hidden because these entries may not exist yet.
            appendLine("ip rule del not fwmark 1 table 100 2>/dev/null || true")
            appendLine("ip route del default dev $TUNNEL_IFACE table 100 2>/dev/null || true")
            appendLine("ip -6 rule del not fwmark 1 table 100 2>/dev/null || true")
            appendLine("ip -6 route del default dev $TUNNEL_IFACE table 100 2>/dev/null || true")
            appendLine("# Ensure binary is executable")
            appendLine("chmod +x '${binary.absolutePath}'")
            appendLine("# Start hev-socks5-tunnel in background")
            appendLine("'${binary.absolutePath}' '${configFile.absolutePath}' &")
            appendLine("TUNNEL_PID=\$!")
            appendLine("# Wait for TUN interface")
            // Twenty checks 0.1 s apart give about two seconds; if the interface is still missing,
            // exit 1 ends pkexec, which waitForTunnel then reports.
            appendLine("for i in \$(seq 1 20); do")
            appendLine("  [ -d /sys/class/net/$TUNNEL_IFACE ] && break")
            appendLine("  sleep 0.1")
            appendLine("done")
            appendLine("if [ ! -d /sys/class/net/$TUNNEL_IFACE ]; then")
            appendLine("  kill \$TUNNEL_PID 2>/dev/null; exit 1")
            appendLine("fi")
            appendLine("# Setup policy routing")
            appendLine("ip route replace default dev $TUNNEL_IFACE table 100")
            appendLine("ip rule add not fwmark 1 table 100 2>/dev/null || true")
            appendLine("ip -6 route replace default dev $TUNNEL_IFACE table 100 2>/dev/null || true")
            appendLine("ip -6 rule add not fwmark 1 table 100 2>/dev/null || true")
            appendLine("# Output PID for monitoring")
            // Goes to the merged output stream that the log reader consumes.
            appendLine("echo \"TUNNEL_PID=\$TUNNEL_PID\"")
            appendLine("# Wait for tunnel process (keeps pkexec alive)")
            // The script stays alive as long as the tunnel, so the pkexec Process tracks the
            // tunnel's lifetime and waitForTunnel can detect an early exit. The app cannot signal
            // this root-owned script, so teardown closes its stdin instead: the reader below then
            // ends the tunnel, and the script ends the reader and removes its rules as root.
            appendLine("exec 3<&0")
            appendLine("(read _ <&3; kill \$TUNNEL_PID 2>/dev/null) &")
            appendLine("wait \$TUNNEL_PID")
            appendLine("kill \$! 2>/dev/null")
            appendLine("ip rule del not fwmark 1 table 100 2>/dev/null || true")
            appendLine("ip -6 rule del not fwmark 1 table 100 2>/dev/null || true")
        })
        script.setExecutable(true)

        // pkexec runs the whole script elevated; the child's stdin stays connected to the pipe
        // that teardown closes.
        process = ProcessBuilder("pkexec", "sh", script.absolutePath)
            .redirectErrorStream(true)
            .start()

        monitorProcess(process!!)

        // Passing the pkexec process lets the wait end early when authentication is refused or the
        // script exits.
        waitForTunnel(process!!).onFailure {
            teardown()
            return Result.failure(it)
        }

        _running.value = true
        return Result.success(Unit)
    }

    // Reads the process output in the background until the stream ends.
    private fun monitorProcess(proc: Process) {
        // The output stream is read to the end so the child cannot block on a full pipe, because
        // stderr is merged into it; its lines go to the tunnel log.
        monitorJob = scope.launch {
            TunnelOutputLogger(proc).run(this)
        }
    }

    override suspend fun stop() {
        withContext(Dispatchers.IO) {
            _running.value = false
            cleanupRoutes()
            teardown()
            configFile.delete()
        }
    }

    /**
     * Polls the sysfs entry every 100 ms, roughly 1200 checks before the deadline, returning
     * success as soon as the interface appears.
     */
    private fun waitForTunnel(proc: Process?): Result<Unit> {
        val deadline = System.currentTimeMillis() + SETUP_TIMEOUT_MS
        val checkFile = File("/sys/class/net/$TUNNEL_IFACE")

        while (System.currentTimeMillis() < deadline) {
            if (checkFile.exists()) {
                return Result.success(Unit)
            }
            if (proc != null && !proc.isAlive) {
                // exitValue throws if the process has not exited; runCatching turns that into -1.
                val exitCode = runCatching { proc.exitValue() }.getOrNull() ?: -1
                return Result.failure(
                    Exception("pkexec exited before TUN appeared (exit $exitCode) — wrong password, cancelled, or helper script failed"),
                )
            }
            Thread.sleep(100)
        }

        return Result.failure(Exception("TUN interface $TUNNEL_IFACE did not appear within 2 minutes"))
    }

    private fun teardown() {
        monitorJob?.cancel()
        monitorJob = null
        process?.let { proc ->
            try {
                // destroy is followed by a 3 second wait, then a forced kill and 2 more seconds,
                // so teardown blocks for at most about five seconds.
                proc.outputStream.close()
                proc.destroy()
                if (!proc.waitFor(STOP_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                    proc.destroyForcibly()
                    proc.waitFor(2, TimeUnit.SECONDS)
                }
            } catch (_: Exception) {
                proc.destroyForcibly()
            }
        }
        process = null
    }

    private fun cleanupRoutes() {
        // Deleting an entry that is absent just fails, and runCommand swallows the error, so this
        // is harmless to call repeatedly.
        runCommand("ip", "rule", "del", "not", "fwmark", "1", "table", "100")
        runCommand("ip", "route", "del", "default", "dev", TUNNEL_IFACE, "table", "100")
        runCommand("ip", "-6", "rule", "del", "not", "fwmark", "1", "table", "100")
        runCommand("ip", "-6", "route", "del", "default", "dev", TUNNEL_IFACE, "table", "100")
    }

    private fun runCommand(vararg args: String) {
        try {
            val proc = ProcessBuilder(*args).redirectErrorStream(true).start()
            // Output is drained before waiting so a command cannot block on a full pipe; exit
            // codes and timeouts are never checked.
            proc.inputStream.bufferedReader().readText()
            proc.waitFor(5, TimeUnit.SECONDS)
        } catch (_: Exception) {
        }
    }

    private fun escapeSingleQuotes(s: String): String {
        // YAML single-quoted scalars escape a quote by doubling it: it's becomes it''s.
        return s.replace("'", "''")
    }

    private fun writeConfig(
        port: Int,
        fragment: Boolean,
        logLevel: String,
        socksUser: String?,
        socksPass: String?,
    ) {
        // Matching ignores case: "DEBUG" gives debug, "none" and "info" give info, "warning" and
        // any unknown value give warn.
        val mappedLevel = when (logLevel.lowercase()) {
            "none", "info" -> "info"
            "debug" -> "debug"
            "error" -> "error"
            "warning" -> "warn"
            else -> "warn"
        }

        configFile.parentFile?.mkdirs()
        configFile.writeText(buildString {
            appendLine("tunnel:")
            appendLine("  name: $TUNNEL_IFACE")
            appendLine("  mtu: 8500")
            appendLine("  multi-queue: false")
            appendLine("  ipv4: 198.18.0.1")
            appendLine("  ipv6: 'fc00::1'")
            appendLine("")
            appendLine("socks5:")
            appendLine("  port: $port")
            appendLine("  address: 127.0.0.1")
            appendLine("  udp: 'udp'")
            appendLine("  mark: 1")
            // Credentials are written only when both are non-empty; one alone writes neither.
            if (!socksUser.isNullOrEmpty() && !socksPass.isNullOrEmpty()) {
                appendLine("  username: '${escapeSingleQuotes(socksUser)}'")
                appendLine("  password: '${escapeSingleQuotes(socksPass)}'")
            }
            appendLine("")
            appendLine("mapdns:")
            appendLine("  address: 198.18.0.2")
            appendLine("  port: 53")
            appendLine("  network: 240.0.0.0")
            appendLine("  netmask: 240.0.0.0")
            appendLine("  cache-size: 10000")
            appendLine("")
            appendLine("misc:")
            appendLine("  task-stack-size: 81920")
            appendLine("  connect-timeout: 5000")
            appendLine("  read-write-timeout: 60000")
            appendLine("  log-level: $mappedLevel")
            // The TCP fragmentation section is added only when fragment is true.
            if (fragment) {
                appendLine("")
                appendLine("tcp:")
                appendLine("  fragment: true")
                appendLine("  fragment-length-min: 10")
                appendLine("  fragment-length-max: 50")
                appendLine("  fragment-interval-min: 10")
                appendLine("  fragment-interval-max: 30")
            }
        })
    }

    private fun findBinary(): File? {
        // The platform directory is searched first and needs only existence, since both start
        // paths make the file executable; PATH entries must already be executable, and tun2socks
        // wins over hev-socks5-tunnel in each directory.
        val candidates = listOf("tun2socks", "hev-socks5-tunnel")
        for (name in candidates) {
            val file = File(AppPaths.platformDir, name)
            if (file.exists()) return file
        }
        val pathDirs = System.getenv("PATH")?.split(File.pathSeparator) ?: emptyList()
        for (dir in pathDirs) {
            for (name in candidates) {
                val file = File(dir, name)
                if (file.exists() && file.canExecute()) return file
            }
        }
        return null
    }
}
