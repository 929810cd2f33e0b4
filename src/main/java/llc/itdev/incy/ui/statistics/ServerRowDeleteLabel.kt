/*
 * Renders the localized delete label as a plain Text in the theme's error colour, with default
 * size and weight.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Uses the error color, matching the ServerRowDeleteIcon tint.
 */
@Composable
internal fun ServerRowDeleteLabel(strings: AppStrings, colors: AppColors) {
    // No maxLines or overflow is set, so long translations wrap.
    Text(
        strings.delete,
        color = colors.error
    )
}
