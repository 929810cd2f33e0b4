/*
 * Holds one app-wide notice in Compose state and shows it as a timed banner. Callers post through
 * notify or error, and each post replaces whatever notice is current. NoticeHost reads current and
 * starts a delay keyed on that notice. When the delay ends, dismiss clears the state only if that
 * same notice is still current.
 */
package llc.itdev.incy.ui.notice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import llc.itdev.incy.presentation.theme.LocalAppColors

object ErrorNotifier {
    // Currently shown notice, or null when nothing is shown
    private val state = mutableStateOf<Notice?>(null)

    /**
     * Overwrites any notice already shown; because the host's effect is keyed on the notice, a
     * changed notice starts its own timer.
     */
    fun notify(message: String, level: NoticeLevel, durationMs: Long = 4000L) {
        state.value = Notice(message, level, durationMs)
    }

    fun error(message: String) {
        notify(message, level = NoticeLevel.ERROR)
    }

    /** The notice shown now, read by [NoticeHost]. */
    val current: State<Notice?> get() = state

    fun dismiss(notice: Notice) {
        // The comparison keeps an expired timer from clearing a newer notice: if A is posted, B
        // replaces it after 3 s, and A's 4000 ms wait then ends, B stays up.
        if (state.value == notice) state.value = null
    }
}

/** Shows the current notice at the bottom of the window until its time is up. */
@Composable
fun NoticeHost() {
    // Returning early when nothing is posted drops the banner and its timer effect from
    // composition.
    val notice = ErrorNotifier.current.value ?: return
    val colors = LocalAppColors.current
    LaunchedEffect(notice) {
        delay(notice.durationMs)
        ErrorNotifier.dismiss(notice)
    }
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
        Text(
            notice.message,
            color = colors.onPrimary,
            modifier = Modifier.background(colors.error, RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}
