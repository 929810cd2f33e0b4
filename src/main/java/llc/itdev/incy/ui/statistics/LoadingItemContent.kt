/*
 * Supplies the lazy-list item shown while a subscription's servers are still loading: a centred
 * label in the secondary text colour, drawn inside the subscription row container. The
 * LazyItemScope argument goes unused, and the theme is needed only for the label colour.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Placeholder row with the "Loading servers..." label. isLast = true closes the subscription card
 * below it.
 */
internal class LoadingItemContent(private val theme: AppColors) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        renderSubscriptionServerRowContainer(isLast = true) {
            // The Box fills the row's width, so Center alignment centres the label across the
            // whole card row, and the 20dp vertical padding gives it height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("Загрузка серверов...", color = theme.secondaryText, fontSize = 13.sp)
            }
        }
    }
}
