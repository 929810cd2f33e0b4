/*
 * Builds a click handler that adds or removes one app's executable path in the stored selection.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.State
import llc.itdev.incy.platform.RunningProcess
import llc.itdev.incy.ping.AppSettings

internal fun ToggleAppSelection(
    isSelected: Boolean,
    app: RunningProcess,
    settings: AppSettings,
    selectedPackages: State<List<String>>
): () -> Unit = {
    val current = selectedPackages.value
    val updated = if (isSelected) {
        // isSelected is fixed when the handler is built, but the list is read again on every
        // click.
        current - app.executablePath
    } else {
        current + app.executablePath
    }
    settings.setSelectedPackages(updated)
}
