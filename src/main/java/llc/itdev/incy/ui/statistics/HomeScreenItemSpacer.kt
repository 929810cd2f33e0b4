/*
 * Supplies an 8dp vertical gap between lazy list items, the same height as HomeScreenGroupSpacer.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object HomeScreenItemSpacer {
    /**
     * The LazyItemScope receiver limits calls to inside an item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(8.dp))
    }
}
