/*
 * Shows a timeout picker bound to shared integer state and passes each chosen value to setTimeout.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import llc.itdev.incy.presentation.strings.AppStrings

@Composable
fun ColumnScope.TimeoutPickerContent(
    viewModel: AppStrings,
    intervalSettings: llc.itdev.incy.ping.AppSettings,
    intervalState: State<Int>,
) {
    // Offers 1..15 with an "s" suffix; the shown value is read from intervalState and is not
    // stored here.
    timeoutPicker(viewModel.timeoutLabel, viewModel.timeoutUnit, intervalState.value, "s", 1..15, 1) { newValue ->
        intervalSettings.setTimeout(newValue)
    }
}
