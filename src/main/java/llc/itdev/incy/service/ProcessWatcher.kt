/*
 * Tails a child process's output, echoing each line to stderr with a prefix and passing it to the
 * owner's logLine.
 */
package llc.itdev.incy.service

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

private class ProcessWatcher(private val process: Process, private val owner: WindowsTunManager) {
    suspend fun run(scope: CoroutineScope) {
        try {
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            while (scope.isActive) {
                // readLine blocks, so cancellation is noticed only after the next line arrives or
                // the stream closes.
                val line = reader.readLine() ?: break
                System.err.println("[hev-socks5-tunnel] $line")
                owner.logLine(line)
            }
        } catch (_: Exception) {
            // ignore
        }
    }
}
