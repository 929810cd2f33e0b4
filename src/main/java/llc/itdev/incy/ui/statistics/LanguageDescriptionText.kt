/*
 * Shows the description from the given AppStrings as small 12sp text in the secondary
 * colour, inset 4dp on each side, as one item in a lazy list.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

class LanguageDescriptionText(
    private val strings: AppStrings,
    private val colors: AppColors
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The vertical padding is zero, so the spacing above and below comes from the surrounding
        // list.
        Text(
            text = strings.languageDescription(),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 0.dp),
            color = colors.textSecondary(),
            fontSize = 12.sp
        )
    }
}
