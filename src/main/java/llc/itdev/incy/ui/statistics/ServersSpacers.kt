/*
 * Provides one shared lazy-item lambda that adds a fixed 6 dp vertical gap.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ComposableLambdaParameterNaming", "ComposableLambdaParameterPosition")
internal object ServersSpacers {
    @JvmField
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(6.dp))
    }
}
