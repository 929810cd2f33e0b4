package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import llc.itdev.incy.presentation.strings.AddContentStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class ExcludedRoutesTitle(private val labels: AddContentStrings, private val palette: AppColors) {
    @Composable operator fun invoke() {
        // Only the colour and bold weight are set here; the wording comes from labels.rowTitle().
        Text(labels.rowTitle(), color = palette.titleColor(), fontWeight = FontWeight.Bold)
    }
}
