package llc.itdev.incy.service

import llc.itdev.incy.platform.AppPaths
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Application logger that writes to a log file and forwards every message
 * to the tunnel log ([log]), which keeps the lines at and above [level].
 *
 * Lines have the form `yyyy-MM-dd HH:mm:ss.SSS [L/TAG] message`.
 *
 * The log file is [logFile]; on [init] it is rotated when it exceeds 2 MB.
 */
object AppLogger {
    private val logFile: File
        get() = File(AppPaths.cacheDir, "incy-app.log")

    private val rotatedLogFile: File
        get() = File(AppPaths.cacheDir, "incy-app.log.1")

    /**
     * Locale.US keeps the timestamp digits independent of the default locale. The formatter is
     * thread-safe, so lines logged at the same time from several threads share it.
     */
    private val DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Volatile
    private var writer: PrintWriter? = null

    fun init() {
        try {
            AppPaths.cacheDir.mkdirs()
            // Rotate if log is too big
            try {
                // 2_097_152 bytes is 2 MiB. Only one old generation is kept, so the previous .1
                // file is deleted before the rename.
                if (logFile.exists() && logFile.length() > 2_097_152) {
                    rotatedLogFile.delete()
                    logFile.renameTo(rotatedLogFile)
                }
            } catch (_: Exception) {
                // best-effort rotation
            }
            // Opened in append mode with autoflush, so earlier sessions stay in the file and each
            // line is written immediately.
            writer = PrintWriter(FileOutputStream(logFile, true), true)
            info("AppLogger", "--- Log session started ---")
        } catch (e: Exception) {
            System.err.println("[AppLogger] Failed to init: ${e.message}")
        }
    }

    fun debug(tag: String, message: String) = write("D", tag, message)
    fun info(tag: String, message: String) = write("I", tag, message)
    fun warn(tag: String, message: String) = write("W", tag, message)
    fun error(tag: String, message: String) = write("E", tag, message)
    fun errorWithCause(tag: String, message: String, throwable: Throwable) =
        write("E", tag, "$message: ${throwable.message}")

    private fun write(level: String, tag: String, message: String) {
        val line = "${DATE_FORMAT.format(LocalDateTime.now())} [$level/$tag] $message"
        val tunnelLevel = when (level) {
            "D" -> Level.DEBUG
            "W" -> Level.WARNING
            "E" -> Level.ERROR
            else -> Level.INFO
        }
        // Forwarded before, and outside, the file lock, whether or not the file write succeeds.
        log(tunnelLevel, "[$tag] $message", category = "APP")
        synchronized(this) {
            try {
                // Before init, or after a failed init, writer is null and each line reopens the
                // file to append. File errors are swallowed so they never reach the caller.
                writer?.println(line) ?: logFile.appendText("$line\n")
            } catch (_: Exception) {}
        }
    }

    /** Levels of the tunnel log, which the logs screen shows and filters by. */
    enum class Level(val label: String) {
        DEBUG("debug"), INFO("info"), WARNING("warning"), ERROR("error");
    }

    /** Tunnel log lines below this level are left out. */
    @Volatile
    @set:JvmName("assignLevel")
    var level: Level = Level.INFO

    private val tunnelLock = Any()

    /** The tunnel log: the current log file of the logs screen. */
    private val tunnelLogFile: File
        get() = File(AppPaths.cacheDir, "logs/xray.log")

    fun setLevel(newLevel: Level) {
        level = newLevel
    }

    /** A line of the core or the TUN helper. */
    fun log(line: String) = log(Level.INFO, line)

    fun log(lineLevel: Level, message: String, category: String = "TUN") {
        if (lineLevel < level) return
        val line = "${DATE_FORMAT.format(LocalDateTime.now())} [${lineLevel.label}] [$category] $message"
        synchronized(tunnelLock) {
            try {
                tunnelLogFile.parentFile?.mkdirs()
                tunnelLogFile.appendText("$line\n")
            } catch (_: Exception) {}
        }
    }

    /** Empties the tunnel log. */
    fun clear() {
        synchronized(tunnelLock) { tunnelLogFile.delete() }
    }
}
