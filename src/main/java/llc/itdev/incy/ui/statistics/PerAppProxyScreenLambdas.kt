/*
 * Holds a prebuilt composable lambda that gives a 20dp vertical gap in the per-app proxy screen's
 * lazy list.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object PerAppProxyScreenLambdas {
    /**
     * Kept in a val so every caller passes the same lambda instance, for example as item(content =
     * spacerLambda).
     */
    val spacerLambda: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(20.dp))
    }
}
