/*
 * Lists running programs by walking the numeric directories under /proc, keeping one entry per
 * executable path and returning them sorted by name, case-insensitively. The caller's UID, read
 * once from /proc/self/status, limits the list to its own processes unless it is root. Each
 * process is read inside its own try block, so one that exits mid-scan or cannot be read is
 * skipped.
 */
package llc.itdev.incy.platform

import java.io.File

class LinuxProcessLister : ProcessLister {

    override fun list(): List<RunningProcess> {
        val processes = mutableListOf<RunningProcess>()
        val seen = mutableSetOf<String>()
        // null when /proc/self/status can't be read, which turns off the owner filter.
        val currentUid = getCurrentUid()
        val procDir = File("/proc")

        if (!procDir.isDirectory) return emptyList()

        procDir.listFiles()?.forEach fileLoop@{ file ->
            if (!file.isDirectory || file.name.toIntOrNull() == null) return@fileLoop
            val pid = file.name.toInt()

            try {
                if (currentUid != null) {
                    val status = File(file, "status")
                    if (status.exists()) {
                        val uidLine = status.readLines().find { it.startsWith("Uid:") }
                        // The Uid: line lists real, effective, saved and filesystem IDs, so index
                        // 1 after splitting on whitespace is the real UID.
                        val uid = uidLine?.split(Regex("\\s+"))?.getOrNull(1)
                        // Root sees every user's processes; anyone else skips those owned by
                        // another UID. A missing status file skips this check.
                        if (uid != currentUid && currentUid != "0") return@fileLoop
                    }
                }

                val exe = File(file, "exe")
                // A link that can't be resolved, as for kernel threads, drops the process.
                val exePath = try { exe.toPath().toRealPath().toString() } catch (e: Exception) { return@fileLoop }

                if (exePath.startsWith("/usr/lib/systemd/") ||
                    exePath.startsWith("/usr/lib/polkit") ||
                    exePath.contains("/sbin/") ||
                    exePath == "/usr/bin/bash" ||
                    exePath == "/usr/bin/zsh" ||
                    exePath == "/usr/bin/sh" ||
                    exePath == "/bin/bash" ||
                    exePath == "/bin/sh"
                ) return@fileLoop

                val key = exePath.lowercase()
                // Matching is on the lowercased path, so only the first PID met for an executable
                // is kept, in listFiles order.
                if (key in seen) return@fileLoop
                seen.add(key)

                val commFile = File(file, "comm")
                // comm holds the kernel's short process name; the path's file name is used only
                // when comm is missing.
                val name = if (commFile.exists()) commFile.readText().trim() else File(exePath).name

                processes.add(RunningProcess(pid, name, exePath))
            } catch (e: Exception) { }
        }

        return processes.sortedWith(LinuxProcessNameComparator())
    }

    private fun getCurrentUid(): String? {
        return try {
            val line = File("/proc/self/status").readLines().find { it.startsWith("Uid:") }
            line?.split(Regex("\\s+"))?.getOrNull(1)
        } catch (e: Exception) { null }
    }

    private class LinuxProcessNameComparator : Comparator<RunningProcess> {
        override fun compare(a: RunningProcess, b: RunningProcess): Int {
            return compareValues(a.name.lowercase(), b.name.lowercase())
        }
    }
}
