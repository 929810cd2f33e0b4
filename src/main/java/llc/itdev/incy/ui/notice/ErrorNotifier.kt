package llc.itdev.incy.ui.notice

import androidx.compose.runtime.mutableStateOf

object ErrorNotifier {
    // Currently shown notice, or null when nothing is shown
    private val state = mutableStateOf<Notice?>(null)

    fun notify(message: String, level: NoticeLevel, durationMs: Long = 4000L) {
        // Replaces any notice already shown, so only the latest call is visible; nothing is
        // queued.
        state.value = Notice(message, level, durationMs)
    }

    fun error(message: String) {
        // Uses the default 4000 ms duration.
        notify(message, level = NoticeLevel.ERROR)
    }
}
