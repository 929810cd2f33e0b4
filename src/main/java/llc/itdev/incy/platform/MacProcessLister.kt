/*
 * Lists the current user's processes on macOS by running ps for the user.name account and parsing
 * each "pid command" line. Shells and paths under /System, /usr/sbin and /usr/libexec are dropped,
 * each path is kept once, and the result is sorted by name, case-insensitively. An exception ends
 * the scan and returns what was gathered so far.
 */
package llc.itdev.incy.platform

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

class MacProcessLister : ProcessLister {

    override fun list(): List<RunningProcess> {
        val processes = mutableListOf<RunningProcess>()
        val seen = mutableSetOf<String>()
        val username = System.getProperty("user.name")

        try {
            // The trailing = gives both columns empty headers, so ps prints no header line; the
            // code treats comm as a path.
            val p = ProcessBuilder("ps", "-u", username, "-o", "pid=,comm=")
                .redirectErrorStream(true)
                .start()

            val text = BufferedReader(InputStreamReader(p.inputStream, Charsets.UTF_8))
                .readText()
            // Output is read to its end before waiting; if ps is still running after ten seconds,
            // exitValue throws and the catch returns the empty list.
            p.waitFor(10, TimeUnit.SECONDS)
            if (p.exitValue() != 0) return emptyList()

            for (line in text.lines()) {
                val trimmed = line.trim()
                if (trimmed.isBlank()) continue

                val firstSpace = trimmed.indexOf(' ')
                // The first space ends the PID: "512 /Applications/X.app/Contents/MacOS/X" gives
                // pid 512 and the rest as the path, spaces in the path kept.
                if (firstSpace <= 0) continue

                val pid = trimmed.substring(0, firstSpace).trim().toIntOrNull() ?: continue
                val path = trimmed.substring(firstSpace).trim()

                if (path.isBlank()) continue
                if (path == "/bin/sh" || path == "/bin/bash" || path == "/bin/zsh") continue
                if (path.startsWith("/System/")) continue
                if (path.startsWith("/usr/sbin/")) continue
                if (path.startsWith("/usr/libexec/")) continue

                val key = path.lowercase()
                if (key in seen) continue
                seen.add(key)

                // The name is the path's last component, unlike the comm file used on Linux.
                val name = File(path).name
                processes.add(RunningProcess(pid, name, path))
            }
        } catch (e: Exception) { }

        return processes.sortedWith(UnixProcessNameComparator())
    }

    private class UnixProcessNameComparator : Comparator<RunningProcess> {
        override fun compare(a: RunningProcess, b: RunningProcess): Int {
            return compareValues(a.name.lowercase(), b.name.lowercase())
        }
    }
}
