package llc.itdev.incy.ping

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.domain.model.Subscription

class ActiveSubscriptionCollector(
    private val downstream: FlowCollector<Subscription?>
) : FlowCollector<List<Subscription>> {
    // Emits the first enabled subscription, or null when there is none.
    override suspend fun emit(value: List<Subscription>) {
        // List order decides which enabled subscription wins, and an empty list emits null.
        downstream.emit(value.find { it.isEnabled })
    }
}
