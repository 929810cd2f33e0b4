/*
 * Renders a small accent-colored progress spinner centered in a full-width lazy-list row.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

/** Centered progress spinner row in the app list. */
internal class LoadingSpinnerItem(private val palette: AppColors) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // fillMaxWidth with Center alignment centers the spinner horizontally, and 32 dp padding
        // on every side makes the row 88 dp tall around the 24 dp spinner.
        Box(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A 2 dp stroke keeps the small indicator thin.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = palette.accent(),
                strokeWidth = 2.dp,
            )
        }
    }
}
