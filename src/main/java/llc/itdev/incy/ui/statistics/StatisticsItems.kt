/*
 * Keeps a single lazy-item lambda that inserts a 16 dp vertical gap.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object StatisticsItems {
    /**
     * Created once when the object initialises, so every caller gets the same lambda instance
     * through this static field.
     */
    @JvmField
    val spacerAboveTotals: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
