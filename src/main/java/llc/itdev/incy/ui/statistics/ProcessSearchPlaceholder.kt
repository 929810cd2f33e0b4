package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Текстовый блок. @params строки и цвета.
 */
class ProcessSearchPlaceholder(
    private val strings: AppStrings,
    private val colors: AppColors,
) {
    /**
     * compose: текст размером 13sp цветом onSurfaceVariant.
     */
    @Composable
    operator fun invoke() {
        // Same 13sp size as the mode card labels; onSurfaceVariant makes the placeholder read as
        // secondary text.
        Text(
            text = strings.searchProcessesLabel(),
            color = colors.onSurfaceVariant(),
            fontSize = 13.sp
        )
    }
}
