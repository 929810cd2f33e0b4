package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AddContentStrings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Uses the error color, matching the ServerRowDeleteIcon tint.
 */
@Composable
internal fun ServerRowLabel(strings: AddContentStrings, colors: AppColors) {
    Text(
        strings.delete,
        color = colors.error
    )
}
