package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.service.TunLog

@Composable
fun ColumnScope.DropdownMenuContent(
    colors: AppColors,
    levelState: MutableState<TunLog.Level>,
    menuState: MutableState<Boolean>
) {
    // One item per level, in enum declaration order. The click updates local state and TunLog
    // together, so the highlight matches the applied level.
    TunLog.Level.entries.forEach { level ->
        DropdownMenuItem(
            text = {
                DropdownItemContent(level = level, colors = colors, levelState = levelState)
            },
            onClick = {
                // Select the level, apply it to the tunnel log and close the menu.
                levelState.value = level
                TunLog.setLevel(level)
                menuState.value = false
            }
        )
    }
}
