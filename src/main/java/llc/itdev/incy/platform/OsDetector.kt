/*
 * Answers platform questions from JVM system properties and small command-line tools: the OS
 * family, the CPU architecture, the current Windows user's SID and the active network interface.
 * The OS type, architecture and SID are computed once through lazy properties and then reused.
 * Command failures are caught and give null or do nothing, and interface detection logs its
 * diagnostics to stderr.
 */
package llc.itdev.incy.platform

import java.util.concurrent.TimeUnit

object OsDetector {
    private val osType: OsType by lazy {
        val os = System.getProperty("os.name").lowercase()
        // The tests run top to bottom: "Mac OS X" lowercases to "mac os x" and matches the second
        // branch. Any name that matches neither test, Linux included, becomes LINUX.
        when {
            os.contains("win") -> OsType.WINDOWS
            os.contains("mac") || os.contains("darwin") -> OsType.MAC
            else -> OsType.LINUX
        }
    }

    fun isWindows(): Boolean = osType == OsType.WINDOWS
    fun isLinux(): Boolean = osType == OsType.LINUX
    fun isMac(): Boolean = osType == OsType.MAC

    /** Major version number from os.version on Windows; 0 elsewhere. Caches the result. */
    private val osVersion: Int by lazy {
        if (!isWindows()) return@lazy 0
        val version = System.getProperty("os.version", "0")
        version.substringBefore(".").toIntOrNull() ?: 0
    }

    private val arch: String by lazy { System.getProperty("os.arch", "").lowercase() }

    val isArm64: Boolean by lazy {
        // True for either spelling, aarch64 or arm64. A missing os.arch gives an empty string and
        // therefore false.
        arch == "aarch64" || arch == "arm64"
    }

    /** Cached SID of current Windows user (e.g. "S-1-5-21-..."). null on non-Windows. */
    private val currentUserSid: String? by lazy {
        if (!isWindows()) return@lazy null
        try {
            val process = ProcessBuilder(
                "powershell", "-NoProfile", "-Command",
                "([System.Security.Principal.WindowsIdentity]::GetCurrent()).User.Value"
            ).redirectErrorStream(true).start()
            val sid = process.inputStream.bufferedReader().readText().trim()
            process.waitFor(5, TimeUnit.SECONDS)
            // Output that does not start with "S-1-", such as a PowerShell error, becomes null.
            // The lazy property caches that null as well, so the lookup is not retried.
            sid.takeIf { it.startsWith("S-1-") }
        } catch (_: Exception) { null }
    }

    /** Lock down a file or directory to current user only (icacls reset /inheritance:r). */
    fun lockDownPath(path: String, permissions: String = "") {
        if (!isWindows()) return
        try {
            // The leading "*" tells icacls that the name is a SID. Without a SID, the plain
            // user.name account name is used instead.
            val userRef = currentUserSid?.let { "*$it" } ?: System.getProperty("user.name")
            // For example, SID S-1-5-21-1 with permissions "(OI)(CI)" gives
            // "*S-1-5-21-1:(OI)(CI)F", and with no permissions it gives "*S-1-5-21-1:F". Both
            // grant full control.
            val grant = if (permissions.isNotEmpty()) "$userRef:${permissions}F" else "$userRef:F"
            // /inheritance:r strips inherited entries, and /grant:r replaces this user's explicit
            // grant with the one built above. This waitFor has no timeout.
            ProcessBuilder("icacls", path, "/inheritance:r", "/grant:r", grant)
                .redirectErrorStream(true)
                .start()
                .waitFor()
        } catch (_: Exception) {
            // Best-effort — don't crash if icacls fails
        }
    }

    /** Detect the active network interface.
     *  On Mac, the interface of the default route; on Windows, the first connected
     *  interface listed by netsh, skipping the app's TUN adapter and loopback.
     *  Returns null on Linux. */
    fun getActiveInterface(): String? {
        if (isMac()) return detectMacInterface()
        if (!isWindows()) return null
        return try {
            val process = ProcessBuilder(
                "netsh", "interface", "ipv4", "show", "interfaces"
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(5, TimeUnit.SECONDS)
            // Take the first "connected" interface in the netsh listing; the name is the last column.
            for (line in output.lines()) {
                val trimmed = line.trim()
                if (trimmed.isEmpty()) continue
                // The disconnected test has to come after this one, because "disconnected" also
                // contains "connected".
                if (!trimmed.contains("connected", ignoreCase = true)) continue
                if (trimmed.contains("disconnected", ignoreCase = true)) continue
                // The app's own TUN adapter and loopback are never returned, even when they show
                // as connected.
                if (trimmed.contains("tun_incy", ignoreCase = true)) continue
                if (trimmed.contains("Loopback", ignoreCase = true)) continue
                // Splitting on runs of two or more spaces keeps names like "Wi-Fi 2" whole. For
                // example, "5  25  1500  connected  Wi-Fi 2" has the last part "Wi-Fi 2". A line
                // with no double-space gap has only one part and is skipped.
                val parts = trimmed.split(Regex("\\s{2,}"))
                val name = parts.last().trim()
                if (parts.size >= 2 && name.isNotEmpty()) {
                    System.err.println("[OsDetector] Active interface: $name")
                    return name
                }
            }
            System.err.println("[OsDetector] WARNING: No active interface found in netsh output:\n$output")
            null
        } catch (e: Exception) {
            System.err.println("[OsDetector] WARNING: Interface detection failed: ${e.message}")
            null
        }
    }

    private fun detectMacInterface(): String? {
        return try {
            val process = ProcessBuilder("route", "get", "default").redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(5, TimeUnit.SECONDS)
            for (line in output.lines()) {
                val trimmed = line.trim()
                if (trimmed.startsWith("interface:")) {
                    val name = trimmed.substringAfter("interface:").trim()
                    // Tunnel interfaces (utun*, tun*) are skipped so that a tunnel holding the
                    // default route is not reported. Only the first acceptable interface line
                    // counts.
                    if (name.isNotEmpty() && !name.startsWith("utun") && !name.startsWith("tun")) {
                        System.err.println("[OsDetector] Mac active interface: $name")
                        return name
                    }
                }
            }
            null
        } catch (e: Exception) {
            System.err.println("[OsDetector] Mac interface detection failed: ${e.message}")
            null
        }
    }
}
