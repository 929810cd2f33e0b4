package llc.itdev.incy.platform

import java.util.concurrent.TimeUnit

object MacSystemProxy : ProxyControl {

    override fun enableProxy(port: Int) {
        try {
            // When no connected Ethernet, USB LAN or Wi-Fi service is found, the commands target
            // the service named Wi-Fi.
            val service = detectNetworkService() ?: "Wi-Fi"

            // Build combined script: set HTTP/HTTPS/SOCKS proxies + enable them
            val script = buildString {
                appendLine("networksetup -setwebproxy '$service' 127.0.0.1 $port")
                appendLine("networksetup -setsecurewebproxy '$service' 127.0.0.1 $port")
                appendLine("networksetup -setsocksfirewallproxy '$service' 127.0.0.1 $port")
                appendLine("networksetup -setwebproxystate '$service' on")
                appendLine("networksetup -setsecurewebproxystate '$service' on")
                appendLine("networksetup -setsocksfirewallproxystate '$service' on")
            }

            // This returns false when the script exits nonzero or when the web proxy still reads
            // as disabled afterwards. In that case the whole script, setters included, is repeated
            // with admin rights.
            if (!runScriptAndVerify(script)) {
                System.err.println("[MacSystemProxy] Direct networksetup failed, trying with admin privileges...")
                runWithAdmin(script)
            }
        } catch (e: Exception) {
            System.err.println("[MacSystemProxy] Failed to enable: ${e.message}")
        }
    }

    override fun disableProxy() {
        try {
            val service = detectNetworkService() ?: "Wi-Fi"
            val script = buildString {
                appendLine("networksetup -setwebproxystate '$service' off")
                appendLine("networksetup -setsecurewebproxystate '$service' off")
                appendLine("networksetup -setsocksfirewallproxystate '$service' off")
            }

            // Unlike enable, disable judges success only by the script's exit code, with no
            // read-back of the proxy state.
            val pb = ProcessBuilder("bash", "-c", script)
            pb.redirectErrorStream(true)
            val process = pb.start()
            process.inputStream.bufferedReader().readText()
            process.waitFor(10, TimeUnit.SECONDS)

            if (process.exitValue() != 0) {
                System.err.println("[MacSystemProxy] Direct disable failed, trying with admin...")
                runWithAdmin(script)
            }
        } catch (e: Exception) {
            System.err.println("[MacSystemProxy] Failed to disable: ${e.message}")
        }
    }

    /**
     * Detect the active network service (adapter name) dynamically.
     * Returns the first Ethernet, USB LAN or Wi-Fi service, in the system's
     * service order, that has an IP address.
     */
    private fun detectNetworkService(): String? {
        return try {
            val pb = ProcessBuilder("networksetup", "-listnetworkserviceorder")
            pb.redirectErrorStream(true)
            val process = pb.start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(5, TimeUnit.SECONDS)

            // Captures the name after a numbered prefix, so "(1) Wi-Fi" yields "Wi-Fi". Lines
            // without a "(digits)" prefix never match.
            val devicePattern = "\\(\\d+\\)\\s+(.+)".toRegex()
            val knownServices = listOf("Ethernet", "USB 10/100/1000 LAN", "Wi-Fi")
            for (match in devicePattern.findAll(output)) {
                val service = match.groupValues[1].trim()
                // A name must equal one of the three exactly, so a service called "Wi-Fi 2" is
                // ignored.
                if (service !in knownServices) continue
                // Verify this interface is actually connected
                val check = ProcessBuilder("networksetup", "-getinfo", service)
                check.redirectErrorStream(true)
                val checkResult = check.start()
                val checkOutput = checkResult.inputStream.bufferedReader().readText()
                checkResult.waitFor(5, TimeUnit.SECONDS)
                // Services are tried in listing order, and the first one that reports a real IP
                // address is returned. "IP address: none" counts as not connected.
                if ("IP address:" in checkOutput && "IP address: none" !in checkOutput) {
                    return service
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    private fun runScriptAndVerify(script: String): Boolean {
        return try {
            val pb = ProcessBuilder("bash", "-c", script)
            pb.redirectErrorStream(true)
            val process = pb.start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(10, TimeUnit.SECONDS)
            val exit = process.exitValue()
            if (exit != 0) {
                System.err.println("[MacSystemProxy] Script failed (exit $exit): $output")
                return false
            }

            // Verify proxy was actually enabled
            val service = detectNetworkService() ?: "Wi-Fi"
            val verifyPb = ProcessBuilder("networksetup", "-getwebproxy", service)
            verifyPb.redirectErrorStream(true)
            val verifyProcess = verifyPb.start()
            val verifyOutput = verifyProcess.inputStream.bufferedReader().readText()
            verifyProcess.waitFor(5, TimeUnit.SECONDS)
            "Enabled: Yes" in verifyOutput
        } catch (e: Exception) {
            System.err.println("[MacSystemProxy] runScript exception: ${e.message}")
            false
        }
    }

    private fun runWithAdmin(script: String) {
        try {
            // Backslashes are doubled before quotes are escaped, so the backslashes added in front
            // of quotes are not doubled again. The result sits inside an AppleScript double-quoted
            // string.
            val escaped = script.replace("\\", "\\\\").replace("\"", "\\\"")
            val pb = ProcessBuilder(
                "osascript", "-e",
                "do shell script \"$escaped\" with administrator privileges"
            )
            pb.redirectErrorStream(true)
            val process = pb.start()

            // Read output in background thread
            val outputFuture = java.util.concurrent.CompletableFuture.supplyAsync {
                readOutput(process)
            }

            // The 120-second limit leaves the user time to answer the password prompt. On timeout
            // the process is killed and nothing further is tried.
            val finished = process.waitFor(120, TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
                System.err.println("[MacSystemProxy] Admin script timed out after 120s (user did not dismiss password dialog)")
                return
            }

            // Once the process has ended, the output is awaited for at most three seconds; on
            // timeout or any error it is treated as empty.
            val output = try {
                outputFuture.get(3, TimeUnit.SECONDS)
            } catch (_: Exception) {
                ""
            }

            if (process.exitValue() != 0) {
                System.err.println("[MacSystemProxy] Admin script failed: $output")
            }
        } catch (e: Exception) {
            System.err.println("[MacSystemProxy] runWithAdmin exception: ${e.message}")
        }
    }

    private fun readOutput(process: Process): String {
        return try {
            process.inputStream.bufferedReader().readText()
        } catch (_: Exception) {
            ""
        }
    }
}
