/*
 * Shows a timeout picker bound to shared integer state and passes each chosen value to setPingTimeout.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import llc.itdev.incy.presentation.strings.AppStrings

@Composable
fun ColumnScope.TimeoutPickerContent(
    strings: AppStrings,
    appSettings: llc.itdev.incy.ping.AppSettings,
    timeoutState: State<Int>,
) {
    // Offers 1..15 with an "s" suffix; the shown value is read from timeoutState and is not
    // stored here.
    timeoutPicker(strings.timeoutLabel, strings.timeoutUnit, timeoutState.value, "s", 1..15, 1) { newValue ->
        appSettings.setPingTimeout(newValue)
    }
}
