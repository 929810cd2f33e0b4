/*
 * Draws a subscription's header row in the servers list and routes its actions. Toggling writes
 * into the shared expandedMap under the subscription id, and editing stores the subscription in
 * selectedSubscription. Refresh, delete and group ping go to ServersViewModel. The expanded and
 * isActive flags are fixed when the instance is built, so a changed flag takes a new instance.
 */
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

internal class SubscriptionItemContent(
    private val subscription: Subscription,
    private val configs: List<VLESSConfig>,
    private val expanded: Boolean,
    private val isActive: Boolean,
    private val query: State<String>,
    private val serversViewModel: ServersViewModel,
    private val expandedMap: SnapshotStateMap<String, Boolean>,
    private val selectedSubscription: MutableState<Subscription?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val serverCount = configs.size
        // The header closes the card when no server rows follow it. Collapsed with 3 configs gives
        // true, expanded with 0 configs gives true, and expanded with 3 configs gives false.
        val isLast = !expanded || configs.isEmpty()
        // The toggle lambda captures expanded, so it is keyed on it: otherwise it would keep
        // writing the negation of an old value. It is keyed on the query State object, not its
        // text, because the text is read when the click happens.
        showSubscriptionHeader(
            subscription = subscription,
            serverCount = serverCount,
            expanded = expanded,
            onToggleExpanded = remember(query, subscription, expanded) { { toggleExpanded(expandedMap, subscription, expanded, query) } },
            onRefresh = remember(serversViewModel, subscription) { { refreshSubscription(serversViewModel, subscription) } },
            onDelete = remember(serversViewModel, subscription) { { deleteSubscription(serversViewModel, subscription) } },
            isActive = isActive,
            isLast = isLast,
            onEdit = remember(subscription) { { selectSubscription(subscription, selectedSubscription) } },
            onRefreshGroup = remember(serversViewModel, subscription) { { refreshGroup(serversViewModel, subscription) } },
        )
    }

    // Expansion can only be toggled while no search query is entered.
    private fun toggleExpanded(
        map: SnapshotStateMap<String, Boolean>,
        subscription: Subscription,
        expanded: Boolean,
        query: State<String>,
    ) {
        // isBlank also passes whitespace-only text. A query of "  " lets the toggle through, while
        // "ab" leaves the map unchanged.
        if (getStringValue(query).isBlank()) {
            // Stores the opposite of the expanded value this instance was built with. A true entry
            // that is toggled becomes false.
            map[subscription.id] = !expanded
        }
    }

    /**
     * Refresh and delete forward the whole Subscription, whereas the group ping passes only its
     * id.
     */
    private fun refreshSubscription(serversViewModel: ServersViewModel, subscription: Subscription) {
        serversViewModel.refreshSubscription(subscription)
    }

    private fun deleteSubscription(serversViewModel: ServersViewModel, subscription: Subscription) {
        serversViewModel.deleteSubscription(subscription)
    }

    private fun selectSubscription(subscription: Subscription, state: MutableState<Subscription?>) {
        setSubscriptionState(state, subscription)
    }

    /**
     * Wired to onRefreshGroup and only calls pingGroup with the subscription id.
     */
    private fun refreshGroup(serversViewModel: ServersViewModel, subscription: Subscription) {
        serversViewModel.pingGroup(subscription.id)
    }
}
