package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class SubscriptionUpdateIntervalFlowMapper(
    private val source: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Reads subscriptionUpdateInterval, not pingTimeoutSeconds, from the same upstream Preferences stream.
        source.collect(SubscriptionUpdateIntervalEmitCollector(collector))
    }
}
