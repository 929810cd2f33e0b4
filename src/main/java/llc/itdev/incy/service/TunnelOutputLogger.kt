/*
 * Reads the tunnel process's output line by line, echoing each line to stderr and the app log,
 * until the stream ends or the scope is cancelled.
 */
package llc.itdev.incy.service

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class TunnelOutputLogger(
    private val process: Process,
) {
    fun run(scope: CoroutineScope) {
        try {
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            // Cancellation is only noticed between lines, since readLine blocks.
            while (scope.isActive) {
                val line = reader.readLine() ?: break
                if (!line.startsWith("TUNNEL_PID=")) {
                    System.err.println("[hev-socks5-tunnel] $line")
                    AppLogger.log(line)
                }
            }
        } catch (_: Exception) {}
    }

}
