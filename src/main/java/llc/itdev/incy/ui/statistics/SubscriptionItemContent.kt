package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.ServersViewModel

/**
 * Header row for one subscription. Expansion state lives in expandedMap, keyed by subscription id,
 * and every action forwards to ServersViewModel.
 */
internal class SubscriptionItemContent(
    private val subscription: Subscription,
    private val configs: List<VLESSConfig>,
    private val expanded: Boolean,
    private val isActive: Boolean,
    private val query: State<String>,
    private val listener: ServersViewModel,
    private val expandedMap: SnapshotStateMap<String, Boolean>,
    private val selectedSubscription: MutableState<Subscription?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val visible = configs.size
        // The header counts as the last row when it is collapsed or the subscription has no
        // configs.
        val isLast = !expanded || configs.isEmpty()
        val query = query
        val subscription = subscription
        val subscription1 = subscription
        val listener = listener
        val listener1 = listener
        val subscription2 = subscription
        val listener2 = listener
        val subscription3 = subscription
        // Each callback is remembered on the values it captures, so the same instance is reused
        // until those change.
        showSubscriptionDetails(
            subscription = subscription,
            visible = visible,
            expanded = expanded,
            onToggleExpanded = remember(query, subscription1, expanded) { { toggleExpanded(expandedMap, subscription1, expanded, query) } },
            onRefresh = remember(listener1, subscription1) { { onSelect(listener1, subscription1) } },
            onDelete = remember(listener2, subscription2) { { onDelete(listener2, subscription2) } },
            isActive = isActive,
            isLast = isLast,
            onShowQr = remember(subscription3) { { selectSubscription(subscription3, selectedSubscription) } },
            onRefreshGroup = remember(listener, subscription) { { deleteById(listener, subscription) } },
        )
    }

    // Expansion can only be toggled while no search query is entered.
    private fun toggleExpanded(
        map: SnapshotStateMap<String, Boolean>,
        subscription: Subscription,
        expanded: Boolean,
        query: State<String>,
    ) {
        // The map gets the inverse of the expanded flag this row was built with, not a fresh read
        // of the map.
        if (getStringValue(query).isBlank()) {
            map[subscription.id] = !expanded
        }
    }

    /**
     * Wired to onRefresh and refreshes the whole subscription.
     */
    private fun onSelect(listener: ServersViewModel, subscription: Subscription) {
        listener.refreshSubscription(subscription)
    }

    private fun onDelete(listener: ServersViewModel, subscription: Subscription) {
        listener.deleteSubscription(subscription)
    }

    private fun selectSubscription(subscription: Subscription, state: MutableState<Subscription?>) {
        setSubscriptionState(state, subscription)
    }

    /**
     * Wired to onRefreshGroup and only calls refreshGroup with the subscription id.
     */
    private fun deleteById(listener: ServersViewModel, subscription: Subscription) {
        listener.refreshGroup(subscription.id)
    }
}
