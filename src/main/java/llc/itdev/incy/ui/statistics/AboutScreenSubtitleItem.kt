/*
 * Shows the About description as one full-width, centred paragraph in the theme's secondary text
 * colour, for use as a lazy-list item.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class AboutScreenSubtitleItem(
    private val strings: AppStrings,
    private val theme: AppColors
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The 20 dp horizontal padding keeps the centred text off the list edges. An 18 sp line
        // height on 13 sp text adds 5 sp of spacing between wrapped lines of the description.
        Text(
            strings.aboutDescription(),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            color = theme.textSecondary(),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
    }
}
