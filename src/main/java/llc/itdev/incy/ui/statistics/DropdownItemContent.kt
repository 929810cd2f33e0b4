/*
 * Shows one log level's label as dropdown item text, colored by comparing that level with the
 * shared selected-level state.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.service.AppLogger

/**
 * Reading levelState.value here makes this text recompose whenever the selection changes.
 */
@Composable
fun DropdownItemContent(
    level: AppLogger.Level,
    colors: AppColors,
    levelState: MutableState<AppLogger.Level>
) {
    // The currently selected level is highlighted with the accent color.
    Text(
        text = level.label,
        color = if (level == levelState.value) colors.accent() else colors.textSecondary()
    )
}
