/*
 * Provides a 20 dp spacer as a LazyItemScope lambda, stored once in an object so every use shares
 * one instance.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object UrlSchemesSpacers {
    /**
     * Exposes the lambda to Java as a static field with no getter.
     */
    @JvmField
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }
}
