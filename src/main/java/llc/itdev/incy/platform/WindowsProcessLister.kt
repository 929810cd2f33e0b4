/*
 * Runs PowerShell Get-Process to get the Id, name and path of each process as CSV, then splits
 * each row with a small quote-aware parser. It drops known Windows system executables and keeps
 * one entry per executable path. The result is returned sorted by name. Any failure ends parsing
 * and returns whatever was collected so far.
 */
package llc.itdev.incy.platform

import java.util.concurrent.TimeUnit

class WindowsProcessLister : ProcessLister {
    // Lists running processes that have an executable path, parsed from PowerShell CSV output
    override fun list(): List<RunningProcess> {
        val result = mutableListOf<RunningProcess>()
        val seen = mutableSetOf<String>()
        try {
            val cmd = arrayOf(
                "powershell",
                "-NoProfile",
                "-Command",
                "Get-Process | Where-Object { \$_.Path -ne \$null } | Select-Object Id,ProcessName,Path | ConvertTo-Csv -NoTypeInformation"
            )
            val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            // The timeout result is ignored. If the process is still running, exitValue throws,
            // and the catch returns the list built so far, which is empty at this point.
            process.waitFor(15, TimeUnit.SECONDS)
            if (process.exitValue() != 0) return emptyList()
            // The first line is the CSV header row, which is skipped.
            val lines = output.lines().drop(1)
            for (line in lines) {
                if (line.isBlank()) continue
                val parts = mutableListOf<String>()
                var current = StringBuilder()
                var inQuotes = false
                for (ch in line) {
                    when {
                        // Quote characters only toggle the in-quotes flag and are never kept, so
                        // the field "C:\App\x.exe" becomes C:\App\x.exe. Commas inside quotes stay
                        // in the field.
                        ch == '"' -> inQuotes = !inQuotes
                        ch == ',' && !inQuotes -> {
                            parts.add(current.toString().trim())
                            current = StringBuilder()
                        }

                        else -> current.append(ch)
                    }
                }
                // The last field has no trailing comma, so it is added once the loop ends.
                parts.add(current.toString().trim())
                if (parts.size < 3) continue
                // Rows whose Id is not an integer are skipped.
                val pid = parts[0].toIntOrNull() ?: continue
                val name = parts[1]
                val path = parts[2]
                if (path.isBlank()) continue
                // Skip common Windows system processes
                val pathLower = path.lowercase()
                if (pathLower.contains("\\windows\\system32\\") ||
                    pathLower.contains("\\windows\\syswow64\\") ||
                    pathLower.contains("\\windows\\explorer.exe") ||
                    pathLower.endsWith("\\svchost.exe") ||
                    pathLower.endsWith("\\csrss.exe") ||
                    pathLower.endsWith("\\dwm.exe") ||
                    pathLower.endsWith("\\winlogon.exe") ||
                    pathLower.endsWith("\\services.exe") ||
                    pathLower.endsWith("\\lsass.exe") ||
                    pathLower.endsWith("\\smss.exe") ||
                    pathLower.endsWith("\\conhost.exe") ||
                    pathLower.endsWith("\\taskhostw.exe") ||
                    pathLower.endsWith("\\runtimebroker.exe") ||
                    pathLower.endsWith("\\sihost.exe") ||
                    pathLower.endsWith("\\fontdrvhost.exe") ||
                    pathLower.endsWith("\\ctfmon.exe") ||
                    pathLower.endsWith("\\searchhost.exe") ||
                    pathLower.endsWith("\\startmenuexperiencehost.exe") ||
                    pathLower.endsWith("\\shellexperiencehost.exe") ||
                    pathLower.endsWith("\\textinputhost.exe") ||
                    pathLower.endsWith("\\widgetservice.exe") ||
                    pathLower.endsWith("\\securityhealthservice.exe") ||
                    pathLower.endsWith("\\securityhealthsystray.exe")
                ) continue
                // Deduplication uses the lowercased path, and the first PID seen wins. For
                // example, five running instances of the same executable produce one entry.
                if (seen.add(pathLower)) {
                    result.add(RunningProcess(pid, name, path))
                }
            }
        } catch (_: Exception) {
        }
        // Sorting is case-insensitive by process name.
        return result.sortedBy { it.name.lowercase() }
    }
}
