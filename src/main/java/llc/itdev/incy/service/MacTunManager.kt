/*
 * Brings a macOS TUN tunnel up and down by driving an external hev-socks5-tunnel process through a
 * root helper that is invoked with `sudo -n`. start installs or refreshes that helper when needed,
 * prepares the binary, detects the gateway and writes tunnel.yml. It then asks the helper to
 * launch the tunnel and to set up routes. stop and restart ask the helper to stop the tunnel and
 * clean up routes, using the server address, gateway and DNS list that start recorded. Those
 * fields are mutable state shared across calls, so teardown relies on an earlier start having
 * filled them, and every subprocess call blocks inside Dispatchers.IO.
 */
package llc.itdev.incy.service

import java.io.File
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.TunController
import org.json.JSONObject

/**
 * macOS TUN controller — implements TunController.
 *
 * Privilege escalation: uses a one-time-installed helper at
 * /usr/local/bin/incy-helper with a sudoers entry, allowing
 * passwordless `sudo -n` calls. On first use, a single osascript
 * password prompt installs the helper.
 *
 * State tracking:
 *   - serverAddress: resolved IP (stored at start/restart)
 *   - tunName: utunN (set at start, cleared at stop)
 *   - defaultGateway: detected at start
 *   - dnsServers: loaded from xray-config.json
 */
class MacTunManager : TunController {
    /**
     * IO-dispatched scope; its SupervisorJob keeps one failed child coroutine from cancelling the
     * others.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Written by writeTunnelConfig. Its absolute path is handed to the helper's start-tunnel
     * command, and clearState deletes it on stop.
     */
    private val tunnelConfigFile = File(AppPaths.dataDir, "tunnel.yml")

    // Runtime state
    private var tunName: String? = null
    /**
     * Holds the resolved IP of the server host, or the raw host string if resolution failed.
     * route-setup and route-cleanup both receive it, so stop must read it before clearState nulls
     * it.
     */
    private var serverAddress: String? = null

    /**
     * IPv4 DNS servers from xray-config.json. They are passed as trailing arguments to route-setup
     * and later to route-cleanup, so the list that was routed is the list that gets cleaned up.
     */
    private var dnsServers: List<String> = emptyList()
    /**
     * Kept across stop so that a later start can still route if detection then fails; start only
     * overwrites it with a non-null detection.
     */
    private var defaultGateway: String? = null

    // Idempotence flag — ensures helper version check runs at most once per session.
    @Volatile
    private var helperChecked = false

    // Reactive running state
    private val _running = MutableStateFlow(false)
    /**
     * Read-only view of _running. start sets it true only after route-setup, while stop and
     * restart set it false as their first step.
     */
    private val running: StateFlow<Boolean> = _running.asStateFlow()

    /**
     * The utun device name recorded by a successful start; null before any start, after stop and
     * during restart.
     */
    val activeTunName: String? get() = tunName

    // ── TunController interface ──────────────────────────────────────────

    override suspend fun start(
        port: Int,
        serverHost: String,
        fragment: Boolean,
        logLevel: String,
        username: String?,
        password: String?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Exceptions from installing the helper, preparing the binary or writing the config are
        // caught below and returned as a failure, so callers see these errors through Result
        // instead of a throw.
        try {
            // Must run first, because every later helper call uses sudo -n, which only works once
            // the helper and its sudoers entry exist. installHelper throws on failure, which lands
            // in the catch.
            installHelper()

            val binary = findTunnelBinary()
                ?: return@withContext Result.failure(
                    Exception("hev-socks5-tunnel binary not found")
                )
            // Sets the execute bit, then prepareBinary clears extended attributes and ad-hoc signs
            // the binary if codesign verification fails, all before the root helper launches it.
            binary.setExecutable(true)
            prepareBinary(binary)

            // Always re-detect default gateway on start (used for route setup).
            val gw = detectDefaultGateway()
            // A failed detection keeps the previously known gateway. For example, if the second
            // start detects null, the gateway from the first start is still used for routing.
            if (gw != null) { defaultGateway = gw }
            System.err.println("[MacTunManager] Default gateway: $defaultGateway (detected: $gw)")

            // Resolve and store server address for route management.
            serverAddress = try {
                // If the lookup throws, the host string itself is stored, so a literal IP ends up
                // unchanged either way.
                InetAddress.getByName(serverHost).hostAddress
            } catch (_: Exception) { serverHost }

            // Write hev-socks5-tunnel config (username/password for SOCKS5 auth)
            writeTunnelConfig(port, fragment, logLevel, username, password)

            // Launch hev-socks5-tunnel process (creates utun device)
            System.err.println("[MacTunManager] Starting tunnel...")
            // The arguments are the binary path, the config path and the tunnel address, which
            // matches the ipv4 value written into tunnel.yml.
            val tunnelResult = runHelper("start-tunnel", binary.absolutePath, tunnelConfigFile.absolutePath, "198.18.0.1")
            if (tunnelResult.isFailure) {
                return@withContext Result.failure(
                    Exception("start-tunnel failed: ${tunnelResult.exceptionOrNull()?.message}")
                )
            }

            // Parse "utunN\nPID" from output
            val tunOut = tunnelResult.getOrNull() ?: ""
            // Blank lines are dropped before indexing, so output such as "\nutun5\n1234\n" yields
            // the name utun5 and the PID 1234.
            val tunLines = tunOut.lines().filter { it.isNotBlank() }
            val tunName = tunLines.getOrNull(0)
            val tunnelPid = tunLines.getOrNull(1)

            // Empty output, or a first line that is not a utun name, fails start before
            // route-setup runs and leaves the tunName field unset.
            if (tunName == null || !tunName.startsWith("utun")) {
                return@withContext Result.failure(
                    Exception("utun not found in helper output: $tunOut")
                )
            }

            // Verify tunnel process is alive
            if (tunnelPid != null) {
                // A dead or unreadable PID only logs a warning; start goes on to route setup
                // either way.
                val alive = isTunnelAlive(tunnelPid)
                System.err.println("[MacTunManager] tunnel PID $tunnelPid alive: $alive")
                if (!alive) {
                    System.err.println("[MacTunManager] WARNING: tunnel process may not be running!")
                }
            }

            // Qualified with this@ because the local val of the same name shadows the field.
            this@MacTunManager.tunName = tunName

            // Load DNS servers from xray-config.json
            dnsServers = loadDnsServers()

            // Set up routing via the helper
            val routeResult = runHelper(
                "route-setup",
                serverAddress ?: "",
                defaultGateway ?: "",
                "198.18.0.1",
                *dnsServers.toTypedArray(),
            )
            // A route-setup failure is only logged; start still marks itself running and returns
            // success.
            if (routeResult.isFailure) {
                System.err.println("[MacTunManager] route-setup warning: ${routeResult.exceptionOrNull()?.message}")
            } else {
                routeResult.getOrNull()?.lines()?.forEach {
                    System.err.println("[MacTunManager] $it")
                }
            }

            _running.value = true

            System.err.println("[MacTunManager] TUN started on $tunName, PID=$tunnelPid, gw=$defaultGateway, server=$serverAddress")
            Result.success(Unit)
        } catch (e: Exception) {
            System.err.println("[MacTunManager] start() exception: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Stops the current tunnel, cleans up its routes and starts it again
     * with the given settings.
     */
    suspend fun restart(
        port: Int,
        serverHost: String?,
        fragment: Boolean,
        logLevel: String,
        username: String?,
        password: String?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Unlike stop, restart does not call clearState; start then overwrites serverAddress,
        // dnsServers and the config file, and defaultGateway carries over.
        try {
            _running.value = false
            // The old values are captured before start replaces them, so route-cleanup removes the
            // routes that the previous start created.
            val oldServer = serverAddress
            val oldDns = dnsServers

            // Stop current tunnel — preserve defaultGateway for re-route
            tunName = null
            // The results of stop-tunnel and route-cleanup are ignored; restart goes on to start
            // whatever they return.
            runHelper("stop-tunnel")
            runHelper("route-cleanup", "198.18.0.1", defaultGateway ?: "", oldServer ?: "", *oldDns.toTypedArray())

            // A null serverHost becomes an empty string. InetAddress.getByName("") returns a
            // loopback address, and that is what start passes to route-setup.
            start(port, serverHost ?: "", fragment, logLevel, username, password)
        } catch (e: Exception) {
            System.err.println("[MacTunManager] restart() exception: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Unlike start, stop has no try/catch; runHelper already turns subprocess failures into Result
     * values, and stop ignores them.
     */
    override suspend fun stop() = withContext(Dispatchers.IO) {
        _running.value = false
        // Read here because clearState nulls it at the end.
        val oldServer = serverAddress
        System.err.println("[MacTunManager] Stopping tunnel...")

        // Stop hev-socks5-tunnel
        runHelper("stop-tunnel")

        // Copy before clearState() wipes it
        val oldDns = dnsServers
        // Restore original routes (preserve default gateway for next start)
        runHelper("route-cleanup", "198.18.0.1", defaultGateway ?: "", oldServer ?: "", *oldDns.toTypedArray())

        // Deletes tunnel.yml and resets tunName, serverAddress and dnsServers. A second stop would
        // therefore send route-cleanup with an empty server argument and no DNS arguments.
        clearState()
        // defaultGateway NOT cleared — re-routing works on next start
    }

    // ── Helper installation ─────────────────────────────────────────────

    /**
     * Checks whether the privileged helper is installed.
     * Both the executable and the sudoers entry must exist.
     */
    private fun isHelperInstalled(): Boolean {
        // Only existence is checked here; the content comparison is done by helperNeedsUpdate.
        val helper = File("/usr/local/bin/incy-helper")
        val sudoers = File("/etc/sudoers.d/incy")
        return helper.exists() && sudoers.exists()
    }

    /**
     * Checks whether the installed helper differs from the bundled script.
     * Runs at most once per app session. If the check fails, reports that
     * no update is needed.
     */
    private fun helperNeedsUpdate(): Boolean {
        // The flag is set before the comparison, so even a check that fails or throws is not
        // retried in the same session.
        if (helperChecked) return false
        helperChecked = true

        val helper = File("/usr/local/bin/incy-helper")
        if (!helper.exists()) return true // will be caught by isHelperInstalled()

        // Without the bundled script there is nothing to compare against, so no update is
        // reported.
        val expected = readHelperScript() ?: return false
        return try {
            // Use sudo to read root-owned file non-interactively
            val proc = ProcessBuilder("sudo", "-n", "cat", "/usr/local/bin/incy-helper")
                .redirectErrorStream(true)
                .start()
            // The output is read to the end before waitFor, so a large file cannot fill the pipe
            // and stall cat.
            val actual = proc.inputStream.bufferedReader().readText()
            proc.waitFor(3, TimeUnit.SECONDS)
            // exitValue is read after a bounded waitFor; if cat is still running it throws, and
            // the catch turns that into false.
            if (proc.exitValue() != 0) {
                // Fallback: read the file directly
                val direct = helper.readText()
                // Both sides are compared after converting CRLF to LF and trimming, so differences
                // in line endings or surrounding whitespace alone do not force a reinstall.
                return direct.replace("\r\n", "\n").trim() != expected.replace("\r\n", "\n").trim()
            }
            // The same normalised comparison is applied to the sudo-read content when cat exits 0.
            actual.replace("\r\n", "\n").trim() != expected.replace("\r\n", "\n").trim()
        } catch (_: Exception) {
            false // can't determine → won't trigger another password prompt
        }
    }

    private fun readHelperScript(): String? {
        return try {
            // Loads the script bundled on the classpath; a missing resource gives a null stream
            // and so a null result.
            val stream = MacTunManager::class.java.getResourceAsStream("/incy-helper.sh")
            stream?.bufferedReader()?.use { it.readText() }
        } catch (_: Exception) {
            null
        }
    }

    // ── Privileged helper execution ───────────────────────────────────────

    private fun runSudoHelper(vararg args: String): Result<String> {
        // sudo -n never prompts. Without a matching sudoers rule it exits nonzero at once instead
        // of waiting for a password.
        return try {
            val allArgs = listOf("sudo", "-n", "/usr/local/bin/incy-helper") + args
            val pb = ProcessBuilder(allArgs).redirectErrorStream(true)
            val proc = pb.start()
            // Output is drained on another thread while waitFor runs, so a helper that writes a
            // lot cannot block on a full pipe before it exits.
            val outputFuture = CompletableFuture.supplyAsync { readOutputSafely(proc) }
            val timeoutSec = 30L
            if (!proc.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                proc.destroyForcibly()
                // After a forced kill the reader gets two seconds to return what it captured; that
                // text is appended to the timeout message when it is not empty.
                val output = try { outputFuture.get(2, TimeUnit.SECONDS) } catch (_: Exception) { "" }
                return Result.failure(Exception("helper timed out after ${timeoutSec}s${if (output.isNotEmpty()) ": $output" else ""}"))
            }
            // If the reader does not finish within three seconds, the output is treated as empty
            // instead of failing the call.
            val output = try { outputFuture.get(3, TimeUnit.SECONDS) } catch (_: Exception) { "" }

            if (proc.exitValue() != 0) {
                // A nonzero exit becomes a failure whose message carries the exit code and the
                // merged stdout/stderr, for example "exit 1: ...".
                Result.failure(Exception("exit ${proc.exitValue()}: $output"))
            } else {
                Result.success(output)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun runWithAdminPrivileges(scriptFile: File, timeoutSec: Long): Result<String> {
        return try {
            // Backslashes and double quotes are escaped for the AppleScript string literal, and
            // the path is then single-quoted for bash inside it.
            val escapedPath = scriptFile.absolutePath.replace("\\", "\\\\").replace("\"", "\\\"")
            // do shell script with administrator privileges shows the system password dialog and
            // runs the command as root.
            val osascript = """do shell script "/bin/bash '$escapedPath'" with administrator privileges"""
            val proc = ProcessBuilder(
                "osascript", "-e", osascript
            ).redirectErrorStream(true).start()

            // readOutput has no catch of its own; a read exception surfaces through the future,
            // and the get below turns it into empty output.
            val outputFuture = CompletableFuture.supplyAsync { readOutput(proc) }

            // The timeout also covers the time the user takes to answer the password dialog;
            // installHelper passes 120 seconds.
            if (!proc.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                proc.destroyForcibly()
                return Result.failure(
                    Exception("osascript timed out (${timeoutSec}s)")
                )
            }

            val output = try {
                outputFuture.get(3, TimeUnit.SECONDS)
            } catch (_: Exception) { "" }

            // A nonzero exit from osascript or from the script becomes a failure that carries the
            // captured output.
            if (proc.exitValue() != 0) {
                Result.failure(Exception("exit ${proc.exitValue()}: $output"))
            } else {
                Result.success(output)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Helper to check if a tunnel process is still alive.
     */
    private fun isPidAlive(pid: String): Boolean {
        // ps -p exits 0 when the PID exists. The output must also mention hev-socks5, so a PID
        // that now belongs to another program counts as not alive.
        return try {
            val pb = ProcessBuilder("ps", "-p", pid).redirectErrorStream(true)
            val proc = pb.start()
            val output = proc.inputStream.bufferedReader().readText()
            proc.waitFor(3, TimeUnit.SECONDS)
            proc.exitValue() == 0 && output.contains("hev-socks5")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Doubles single quotes for YAML single-quoted scalars; for example, it's becomes it''s.
     */
    private fun escapeSingleQuotes(value: String): String =
        value.replace("'", "''")

    /**
     * A missing file, a missing dns or servers key, or any read or parse error yields an empty
     * list, and routing then proceeds with no DNS arguments.
     */
    private fun readDnsServersFromXray(): List<String> {
        return try {
            val configFile = File(AppPaths.dataDir, "xray-config.json")
            if (!configFile.exists()) return emptyList()

            val config = JSONObject(configFile.readText())
            val dns = config.optJSONObject("dns") ?: return emptyList()
            val servers = dns.optJSONArray("servers") ?: return emptyList()

            // Only dotted-quad strings pass, with one to three digits per group; hostnames, IPv6
            // addresses and URLs are dropped.
            val ipv4Regex = Regex("""^\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}$""")
            // Addresses in this fixed set are left out even when the config lists them.
            val skipIps = setOf("8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1", "9.9.9.9", "9.9.9.10")

            // A set collapses duplicates and keeps first-seen order; for example, the same IP
            // given once as a string and once as an object address is added only once.
            val ips = mutableSetOf<String>()
            for (i in 0 until servers.length()) {
                // Each entry is tried both as a bare string and as an object with an address
                // field. For an object entry, optString returns its JSON text, which then fails
                // the regex.
                val addr = servers.optString(i, "")
                if (ipv4Regex.matches(addr) && addr !in skipIps) {
                    ips.add(addr)
                }
                val obj = servers.optJSONObject(i)
                if (obj != null) {
                    val objAddr = obj.optString("address", "")
                    if (ipv4Regex.matches(objAddr) && objAddr !in skipIps) {
                        ips.add(objAddr)
                    }
                }
            }
            ips.toList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Returns trimmed output and turns read errors into an empty string; used where a process may
     * have been killed mid-read.
     */
    private fun readOutputSafely(proc: Process): String {
        return try {
            proc.inputStream.bufferedReader().readText().trim()
        } catch (_: Exception) { "" }
    }

    private fun readOutput(proc: Process): String {
        return proc.inputStream.bufferedReader().readText().trim()
    }

    /**
     * Same as readOutputSafely but without trimming, so callers see the raw lines.
     */
    private fun readProcessStream(proc: Process): String {
        return try {
            proc.inputStream.bufferedReader().readText()
        } catch (_: Exception) { "" }
    }

    /**
     * Returns null on a start failure, on a timeout, or when the reader is not done within one
     * second after exit. The gateway detection treats null as no output and moves on to its next
     * fallback.
     */
    private fun runCommandWithTimeout(cmd: Array<String>, timeoutSec: Long): String? {
        return try {
            val pb = ProcessBuilder(*cmd).redirectErrorStream(true)
            val proc = pb.start()
            val outputFuture = CompletableFuture.supplyAsync { readProcessStream(proc) }
            if (!proc.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                proc.destroyForcibly()
                return null
            }
            outputFuture.get(1, TimeUnit.SECONDS)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Does nothing when both files exist and the content check reports no difference. Otherwise it
     * writes the bundled script and an installer script to the data directory and runs the
     * installer once as root.
     */
    internal fun installHelper() {
        if (isHelperInstalled() && !helperNeedsUpdate()) {
            System.err.println("[MacTunManager] Helper already installed at /usr/local/bin/incy-helper")
            return
        }

        System.err.println("[MacTunManager] Installing helper — isInstalled=${isHelperInstalled()}, needsUpdate=${!helperChecked} (one-time password prompt)...")

        val scriptContent = readHelperScript()
            ?: throw Exception("Cannot read incy-helper.sh from resources")

        // Write helper script to a temp file
        val tmpHelper = File(AppPaths.dataDir, "incy-helper.sh")
        tmpHelper.parentFile?.mkdirs()
        tmpHelper.writeText(scriptContent)
        tmpHelper.setExecutable(true)

        // The current login user is written into the sudoers rule, so passwordless access to the
        // helper is granted to that account.
        val username = System.getProperty("user.name") ?: throw Exception("Cannot determine username")

        // Write install script
        val installScript = File(AppPaths.dataDir, "install-helper.sh")
        installScript.writeText(buildString {
            appendLine("#!/bin/bash")
            // set -e aborts the installer at the first failing command, so OK is echoed only after
            // every step has succeeded.
            appendLine("set -e")
            appendLine("mkdir -p '${File("/usr/local/bin/incy-helper").parent}'")
            appendLine("cp '${tmpHelper.absolutePath}' '/usr/local/bin/incy-helper'")
            appendLine("chown root:wheel '/usr/local/bin/incy-helper'")
            appendLine("chmod 755 '/usr/local/bin/incy-helper'")
            // The rule lets this user run the helper as root with any arguments and no password,
            // which is what the sudo -n calls in runSudoHelper need.
            appendLine("echo '$username ALL=(root) NOPASSWD: /usr/local/bin/incy-helper *' > '/etc/sudoers.d/incy'")
            appendLine("chown root:wheel '/etc/sudoers.d/incy'")
            appendLine("chmod 440 '/etc/sudoers.d/incy'")
            // visudo -c checks the new file; an invalid entry is removed and the script exits with
            // status 1.
            appendLine("if ! visudo -c -f '/etc/sudoers.d/incy' >/dev/null 2>&1; then")
            appendLine("  rm -f '/etc/sudoers.d/incy'")
            appendLine("  echo 'ERROR: invalid sudoers entry' >&2")
            appendLine("  exit 1")
            appendLine("fi")
            appendLine("echo 'OK'")
        })
        installScript.setExecutable(true)

        // Run with admin privileges (one password prompt)
        val result = runWithAdminPrivileges(installScript, 120)

        // Both temporary files are deleted whether or not the installation succeeded.
        installScript.delete()
        tmpHelper.delete()

        if (result.isFailure) {
            throw Exception("Helper installation failed: ${result.exceptionOrNull()?.message}")
        }

        val output = result.getOrNull() ?: ""
        // Success also requires the OK marker, so an exit 0 whose output lacks it still throws.
        if (!output.contains("OK")) {
            throw Exception("Helper installation unexpected output: $output")
        }

        System.err.println("[MacTunManager] Helper installed successfully")
    }

    // ── hev-socks5-tunnel binary lookup ──────────────────────────────────

    private fun findTunnelBinary(): File? {
        // One candidate name is searched in three places: the macos subfolder of the platform
        // directory, the platform directory itself, then each PATH entry. Only a PATH hit must
        // also be executable.
        val candidates = listOf("hev-socks5-tunnel")

        // 1. macos/ subdirectory of the bin directory
        val macDir = File(AppPaths.platformDir, "macos")
        if (macDir.exists()) {
            for (name in candidates) {
                val file = File(macDir, name)
                if (file.exists()) return file
            }
        }

        // 2. bin directory itself
        for (name in candidates) {
            val file = File(AppPaths.platformDir, name)
                if (file.exists()) return file
        }

        // 3. Directories on PATH
        val pathDirs = System.getenv("PATH")?.split(File.pathSeparator) ?: emptyList()
        for (dir in pathDirs) {
            for (name in candidates) {
                val file = File(dir, name)
                if (file.exists() && file.canExecute()) return file
            }
        }

        return null
    }

    // ── macOS-specific binary preparation ────────────────────────────────

    /**
     * Clears extended attributes and ad-hoc signs the binary if its signature does not verify.
     */
    internal fun prepareBinary(binary: File) {
        try {
            // xattr -cr recursively clears all extended attributes from the binary before the
            // signature check.
            ProcessBuilder("xattr", "-cr", binary.absolutePath)
                .redirectErrorStream(true)
                .start()
                .apply { waitFor(5, TimeUnit.SECONDS) }

            val verify = ProcessBuilder("codesign", "-v", binary.absolutePath)
                .redirectErrorStream(true)
                .start()
            verify.waitFor(5, TimeUnit.SECONDS)
            // exitValue throws if codesign is still running after five seconds; the catch then
            // logs a warning and signing is skipped.
            if (verify.exitValue() != 0) {
                System.err.println("[MacTunManager] Ad-hoc signing binary...")
                // The signing identity "-" makes an ad-hoc signature, and --force replaces any
                // existing signature.
                ProcessBuilder("codesign", "--sign", "-", "--force", binary.absolutePath)
                    .redirectErrorStream(true)
                    .start()
                    .apply { waitFor(5, TimeUnit.SECONDS) }
            }
        } catch (e: Exception) {
            System.err.println("[MacTunManager] prepareBinary warning: ${e.message}")
        }
    }

    // ── Default gateway detection ────────────────────────────────────────

    fun detectDefaultGateway(): String? {
        // Used with matches(), so the whole token must be a dotted quad; for example, fe80::1%en0
        // is rejected.
        val ipRegex = Regex("""\d+\.\d+\.\d+\.\d+""")
        val timeoutSec = 3L

        // netstat -rn: default route on an en* interface
        val netstatOutput = runCommandWithTimeout(arrayOf("netstat", "-rn"), timeoutSec)
        if (netstatOutput != null) {
            val lines = netstatOutput.lines()
            for (line in lines) {
                val trimmed = line.trim()
                if (trimmed.startsWith("default")) {
                    val parts = trimmed.split(Regex("\\s+"))
                    if (parts.size >= 4) {
                        val gw = parts[1]
                        val iface = parts.last()
                        if (iface.startsWith("en") && ipRegex.matches(gw)) {
                            return gw
                        }
                    }
                }
            }
        }

        // Fallback: route -n get default
        val routeOutput = runCommandWithTimeout(arrayOf("route", "-n", "get", "default"), timeoutSec)
        // route -n get default prints a "gateway: x.x.x.x" line; this path is only reached when no
        // en* default route was found.
        if (routeOutput != null) {
            for (line in routeOutput.lines()) {
                val trimmed = line.trim()
                if (trimmed.startsWith("gateway:")) {
                    val gw = trimmed.substringAfter("gateway:").trim()
                    if (ipRegex.matches(gw)) return gw
                }
            }
        }

        // Fallback: netstat -rn gateway column (first word after destination)
        val netstatRetryOutput = runCommandWithTimeout(arrayOf("netstat", "-rn"), timeoutSec)
        // This second netstat pass drops the interface check and accepts a default route on any
        // interface whose gateway column is an IPv4 address.
        if (netstatRetryOutput != null) {
            for (line in netstatRetryOutput.lines()) {
                val trimmed = line.trim()
                if (trimmed.startsWith("default")) {
                    val parts = trimmed.split(Regex("\\s+"))
                    if (parts.size >= 2 && ipRegex.matches(parts[1])) return parts[1]
                }
            }
        }

        return null
    }

    // ── Config file writer ────────────────────────────────────────────────

    fun writeTunnelConfig(
        port: Int,
        fragment: Boolean,
        logLevel: String,
        username: String?,
        password: String?,
    ) {
        // Maps the caller's level onto the tunnel's levels; none becomes info, and any other
        // unknown value, such as warning, becomes warn.
        val tunLogLevel = when (logLevel.lowercase()) {
            "error" -> "error"
            "info", "none" -> "info"
            "debug" -> "debug"
            else -> "warn"
        }

        tunnelConfigFile.parentFile?.mkdirs()

        tunnelConfigFile.writeText(buildString {
            appendLine("tunnel:")
            appendLine("  name: tun_incy")
            appendLine("  mtu: 1500")
            // This is the same address that is passed to start-tunnel, route-setup and
            // route-cleanup.
            appendLine("  ipv4: 198.18.0.1")
            appendLine("  ipv6: 'fc00::1'")
            appendLine()
            appendLine("socks5:")
            appendLine("  port: $port")
            appendLine("  address: 127.0.0.1")
            appendLine("  udp: 'udp'")
            // Credentials are written only when both are non-empty; a username with an empty
            // password writes neither line.
            if (!username.isNullOrEmpty() && !password.isNullOrEmpty()) {
                // YAML single-quoted: '' escapes a literal single quote
                appendLine("  username: '${escapeSingleQuotes(username)}'")
                appendLine("  password: '${escapeSingleQuotes(password)}'")
            }
            appendLine()
            appendLine("mapdns:")
            appendLine("  address: 198.18.0.2")
            appendLine("  port: 53")
            appendLine("  network: 240.0.0.0")
            appendLine("  netmask: 240.0.0.0")
            appendLine("  cache-size: 10000")
            appendLine()
            appendLine("misc:")
            appendLine("  task-stack-size: 81920")
            appendLine("  connect-timeout: 5000")
            appendLine("  read-write-timeout: 60000")
            appendLine("  log-level: $tunLogLevel")

            // The tcp section with fixed fragment bounds is written only when fragment is true;
            // otherwise no tcp section appears.
            if (fragment) {
                appendLine()
                appendLine("tcp:")
                appendLine("  fragment: true")
                appendLine("  fragment-length-min: 10")
                appendLine("  fragment-length-max: 50")
                appendLine("  fragment-interval-min: 10")
                appendLine("  fragment-interval-max: 30")
            }
        })
    }

    // ── Privileged command execution ──────────────────────────────────────

    fun runHelper(vararg args: String): Result<String> = runSudoHelper(*args)

    // ── Tunnel alive check ────────────────────────────────────────────────

    fun isTunnelAlive(pid: String): Boolean = isPidAlive(pid)

    // ── DNS servers ───────────────────────────────────────────────────────

    fun loadDnsServers(): List<String> = readDnsServersFromXray()

    // ── Cleanup helpers ───────────────────────────────────────────────────

    private fun clearState() {
        // Removes the config file that start wrote; defaultGateway is deliberately left set.
        tunnelConfigFile.delete()
        tunName = null

        serverAddress = null

        dnsServers = emptyList()
    }
}
