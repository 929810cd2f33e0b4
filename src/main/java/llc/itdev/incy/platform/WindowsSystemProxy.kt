/*
 * Switches the Windows per-user system proxy on and off by writing Internet Settings values under
 * HKCU with reg, then running a PowerShell snippet so WinINet reloads them. enableProxy points
 * traffic at a local port and sets a bypass list for local networks. disableProxy clears only the
 * enable flag. Errors are printed to stderr rather than thrown, so callers get no failure signal.
 */
package llc.itdev.incy.platform

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

object WindowsSystemProxy : ProxyControl {

    override fun enableProxy(port: Int) {
        try {
            val proxyAddr = "127.0.0.1:$port"
            runReg("ProxyEnable", "REG_DWORD", "1")
            runReg("ProxyServer", "REG_SZ", proxyAddr)
            // Hosts in this bypass list (localhost, the 127, 10 and 192.168 ranges, and <local>
            // names without a dot) go direct.
            runReg("ProxyOverride", "REG_SZ", "localhost;127.*;10.*;192.168.*;<local>")
            // This is reached only if none of the three runReg calls threw.
            notifyProxyChange()
        } catch (e: Exception) {
            System.err.println("[WindowsSystemProxy] Failed to enable: ${e.message}")
        }
    }

    override fun disableProxy() {
        try {
            // ProxyServer and ProxyOverride stay as they are until the next enable overwrites
            // them.
            runReg("ProxyEnable", "REG_DWORD", "0")
            notifyProxyChange()
        } catch (e: Exception) {
            System.err.println("[WindowsSystemProxy] Failed to disable: ${e.message}")
        }
    }

    /**
     * /f overwrites an existing value without prompting; each call starts its own reg process and
     * waits up to five seconds.
     */
    private fun runReg(name: String, type: String, data: String) {
        val p = ProcessBuilder(
            "reg", "add",
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings",
            "/v", name,
            "/t", type,
            "/d", data,
            "/f",
        ).redirectErrorStream(true).start()
        p.waitFor(5, TimeUnit.SECONDS)
        // A non-zero exit is logged with the merged output but not thrown, so enableProxy goes on
        // to the next value.
        if (p.exitValue() != 0) {
            val out = BufferedReader(InputStreamReader(p.inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).readText()
            System.err.println("[WindowsSystemProxy] reg add failed: $out")
        }
    }

    // Tells WinINet that the proxy settings changed so running applications pick them up.
    private fun notifyProxyChange() {
        try {
            // The script is joined into one line and passed as a single -Command argument; it
            // declares an InternetSetOption P/Invoke wrapper and calls it twice with a null
            // handle.
            ProcessBuilder(
                "powershell", "-NoProfile", "-Command",
                """
Add-Type -TypeDefinition 'using System;using System.Runtime.InteropServices;public class WinInet{[DllImport("wininet.dll",SetLastError=true)]public static extern bool InternetSetOption(IntPtr h,int o,IntPtr b,int l);}';
[WinInet]::InternetSetOption([IntPtr]::Zero,39,[IntPtr]::Zero,0);
[WinInet]::InternetSetOption([IntPtr]::Zero,37,[IntPtr]::Zero,0)
""".trimIndent().replace("\n", ""),
            ).redirectErrorStream(true).start().waitFor(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            System.err.println("[WindowsSystemProxy] notifyProxyChange failed: ${e.message}")
        }
    }
}
