/*
 * Renders the app at a given index as a ProcessRow, deriving selection from the selected path list
 * and highlighting from a positive pid, with a remembered toggle handler.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import llc.itdev.incy.platform.RunningProcess
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.AppSettings

/**
 * List row for the app at index [i]; the click handler is remembered per selection state.
 */
class AppListItemContent(
    private val apps: List<RunningProcess>,
    private val palette: AppColors,
    private val selected: State<List<String>>,
    private val actions: AppSettings
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val app = apps[i]
        // Selection matches on executablePath, so apps sharing a path are selected together.
        val isSelected = selected.getStringList().contains(app.executablePath)
        val hasLiveNetwork = app.pid > 0
        ProcessRow(
            app = app,
            isSelected = isSelected,
            isHighlighted = hasLiveNetwork,
            palette = palette,
            onClick = remember(isSelected, selected, app, actions) {
                // Keys include isSelected, so after a toggle a fresh handler captures the new
                // selection.
                ToggleAppSelection(isSelected, app, actions, selected)
            }
        )
    }
}
