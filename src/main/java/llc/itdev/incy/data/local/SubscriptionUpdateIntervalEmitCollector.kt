/*
 * Turns each Preferences snapshot into its subscription update interval in minutes and emits it
 * downstream, repeats included.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class SubscriptionUpdateIntervalEmitCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value.subscriptionUpdateInterval())
    }
}
