/*
 * Fills a row with one of two things, chosen by applying isLoading to the loading State given at
 * construction. It shows either a 16 dp spinner with a 2 dp stroke in the accent colour, or the
 * add label from AppStrings. The RowScope parameter is not used.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class ProgressOrHintContent(
    private val colors: AppColors,
    private val strings: AppStrings,
    private val loading: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (isLoading(loading)) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = colors.accentColor(),
                strokeWidth = 2.dp
            )
        } else {
            Text(strings.addLabel())
        }
    }
}
