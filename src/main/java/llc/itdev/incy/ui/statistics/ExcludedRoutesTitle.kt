package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class ExcludedRoutesTitle(private val labels: AppStrings, private val palette: AppColors) {
    @Composable operator fun invoke() {
        // Only the colour and bold weight are set here; the wording comes from labels.excludedRoutesTitle().
        Text(labels.excludedRoutesTitle(), color = palette.titleColor(), fontWeight = FontWeight.Bold)
    }
}
