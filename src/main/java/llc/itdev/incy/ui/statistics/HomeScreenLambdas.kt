/*
 * Holds the home screen's spacer, divider and icon composables as lambdas in one object. Each
 * lambda is created once when the object initialises, so every caller reuses the same instance.
 * The LazyItemScope lambdas suit lazy list item content, and most of them forward their receiver
 * to a spacer or divider function. The plain lambdas fill icon slots or empty slots.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object HomeScreenLambdas {
    // --- LazyItemScope Lambdas ---
    val spacerBelowTopBar: @Composable (LazyItemScope.() -> Unit) = { HomeSpacerBelowTopBar(this) }
    val spacerBelowSessionHeader: @Composable (LazyItemScope.() -> Unit) = { HomeSpacerBelowSessionHeader(this) }
    /**
     * Calls invoke() inside run on the object rather than passing the item scope as an argument;
     * itemSpacer works the same way.
     */
    val groupSpacer: @Composable (LazyItemScope.() -> Unit) = { HomeScreenGroupSpacer.run { invoke() } }
    val spacerAboveErrorBanner: @Composable (LazyItemScope.() -> Unit) = { HomeSpacerAboveErrorBanner(this) }
    val spacerAboveServerCard: @Composable (LazyItemScope.() -> Unit) = { HomeSpacerAboveServerCard(this) }
    val divider: @Composable (LazyItemScope.() -> Unit) = { HomeScreenDividerItem(this) }
    val itemSpacer: @Composable (LazyItemScope.() -> Unit) = { HomeScreenItemSpacer.run { invoke() } }
    val spacerBelowServerList: @Composable (LazyItemScope.() -> Unit) = { HomeSpacerBelowServerList(this) }
    val bottomSpacer: @Composable (LazyItemScope.() -> Unit) = { HomeBottomSpacer(this) }

    // --- Empty/Trailing Lambdas ---
    val empty: @Composable () -> Unit = { EmptyContent() }

    // --- Composable Helper Lambdas ---
    val scheduleIcon: @Composable () -> Unit = { HomeScreenScheduleIcon() }
    val settingsIcon: @Composable () -> Unit = { SettingsIcon() }
    val starBadge: @Composable () -> Unit = { HomeScreenStarBadge() }
    val speedIcon: @Composable () -> Unit = { SpeedIcon() }
    val arrowUpIcon: @Composable () -> Unit = { ArrowUpIcon() }
    val arrowDownIcon: @Composable () -> Unit = { ArrowDownIcon() }
}
