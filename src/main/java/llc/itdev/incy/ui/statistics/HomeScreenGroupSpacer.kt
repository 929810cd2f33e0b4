/*
 * Supplies a fixed 8dp vertical gap that is meant to sit inside a lazy list item.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object HomeScreenGroupSpacer {
    /**
     * Because invoke extends LazyItemScope, HomeScreenGroupSpacer() can only be called from within
     * an item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(8.dp))
    }
}
