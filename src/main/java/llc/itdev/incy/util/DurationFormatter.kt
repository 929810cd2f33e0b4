package llc.itdev.incy.util

object DurationFormatter {
    /** Milliseconds as "h:mm:ss" from one hour on, else "mm:ss"; e.g. "1:02:03", "02:03". */
    fun format(durationMs: Long): String {
        val totalSeconds = durationMs.coerceAtLeast(0) / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
        else "%02d:%02d".format(minutes, seconds)
    }
}
