package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.service.AppLogger

@Composable
fun ColumnScope.DropdownMenuContent(
    colors: AppColors,
    levelState: MutableState<AppLogger.Level>,
    menuState: MutableState<Boolean>
) {
    // One item per level, in enum declaration order. The click updates local state and AppLogger
    // together, so the highlight matches the applied level.
    AppLogger.Level.entries.forEach { level ->
        DropdownMenuItem(
            text = {
                DropdownItemContent(level = level, colors = colors, levelState = levelState)
            },
            onClick = {
                // Select the level, apply it to the tunnel log and close the menu.
                levelState.value = level
                AppLogger.setLevel(level)
                menuState.value = false
            }
        )
    }
}
