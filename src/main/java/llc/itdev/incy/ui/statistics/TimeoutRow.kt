/*
 * Adds a settings entry with a timer icon and the timeout link title; its content is the timeout
 * picker, which gets the settings object and timeout state unchanged.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import llc.itdev.incy.presentation.strings.AppStrings

@Composable
fun LazyItemScope.TimeoutRow(
    strings: AppStrings,
    appSettings: llc.itdev.incy.ping.AppSettings,
    timeoutState: State<Int>,
) {
    settingsLink(strings.timeoutLinkTitle, Icons.Default.Timer) {
        TimeoutPickerContent(strings, appSettings, timeoutState)
    }
}
