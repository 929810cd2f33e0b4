/*
 * Draws the app list's header as one lazy-list Text, with wording from the strings object and
 * color from the palette.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

/** Section header of the app list. */
internal class PerAppLabelItem(private val strings: AppStrings, private val palette: AppColors) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Size and weight are fixed; only the wording and color vary with the injected objects.
        Text(
            strings.appListHeader(),
            color = palette.headerText(),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
