/*
 * Holds the gap items of SettingsScreen's list. Each val is a lambda passed directly as an item's
 * content and draws one 20dp Spacer. Because they are object properties, each lambda is created
 * once and reused on every recomposition.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Seven separate 20.dp gaps, so changing one leaves the other lists' spacing as it is.
 */
@Suppress("ComposableLambdaParameterNaming", "ComposableLambdaParameterPosition")
object SettingsScreenSpacers {
    /**
     * Sits between the header row and the tunnel item.
     */
    val spacerBelowHeader: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    val spacerAboveAppearance: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    val spacerAboveSync: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    val spacerAboveSpeed: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    val spacerAboveLogs: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    val spacerAboveReset: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    /**
     * This is the last item, so the list ends 12 + 20 + 16 = 48dp below the reset item.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }
}
