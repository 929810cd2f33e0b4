/*
 * Shows a text button labelled with the info string in the theme's button color; tapping it calls
 * the supplied onClick directly.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

@Composable
internal fun ServerInfoButton(
    onClick: () -> Unit,
    strings: AppStrings,
    theme: AppColors
) {
    TextButton(onClick = onClick) {
        Text(strings.infoLabel, color = theme.buttonColor)
    }
}
