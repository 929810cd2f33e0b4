package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AddContentStrings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Shows the title from strings in the theme text colour, with no other styling.
 */
internal class AddContentTitleText(
    private val strings: AddContentStrings,
    private val colors: AppColors
) {
    @Composable
    operator fun invoke() {
        Text(
            text = strings.titleText(),
            color = colors.textColor()
        )
    }
}
