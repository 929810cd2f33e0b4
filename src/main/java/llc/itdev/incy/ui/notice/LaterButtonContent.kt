/*
 * Shows the message held by ProviderMessageStore as a dialog that stays open until a countdown
 * runs out. The countdown starts at the message's forceTimer, is remembered per message, and ticks
 * once a second in an effect keyed on the same message. While it is above zero, both outside
 * dismissal and the "Позже" button are blocked; at zero, either one clears the store. A link
 * button appears only when the message has a url.
 */
package llc.itdev.incy.ui.notice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.presentation.theme.LocalAppColors
import llc.itdev.incy.service.ProviderMessageStore
import llc.itdev.incy.ui.statistics.openInBrowser

private class LaterButtonContent(
    private val colors: AppColors
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = "Позже",
            color = colors.textColor(),
            fontSize = 14.sp
        )
    }
}

/** The provider's message as a dialog; "Later" dismisses it once its forced wait is over. */
@Composable
fun ProviderMessageDialog() {
    val message by ProviderMessageStore.state.collectAsState()
    val current = message ?: return
    val colors = LocalAppColors.current
    // Keyed on the message, so a new message resets the wait; a forceTimer of 0 or less leaves the
    // dialog dismissible at once.
    var wait by remember(current) { mutableIntStateOf(current.forceTimer) }
    LaunchedEffect(current) {
        // Each pass waits 1000 ms before decrementing, so a forceTimer of 3 unblocks dismissal
        // after about 3 s.
        while (wait > 0) {
            delay(1000)
            wait--
        }
    }
    AlertDialog(
        onDismissRequest = { if (wait <= 0) ProviderMessageStore.clear() },
        title = { Text(current.title, color = colors.textColor()) },
        text = { Text(current.body, color = colors.textSecondary()) },
        containerColor = colors.surface,
        confirmButton = {
            val url = current.url
            if (url != null) {
                // Opening the link does not clear the store, so the dialog stays up afterwards.
                TextButton(onClick = { openInBrowser(url) }) {
                    Text(current.urlButtonName ?: url, color = colors.accent)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { ProviderMessageStore.clear() }, enabled = wait <= 0) {
                // Hands the button's RowScope to the label, which does not use it.
                LaterButtonContent(colors)(this)
            }
        },
    )
}
