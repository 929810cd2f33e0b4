/*
 * Presents a Preferences flow as a nullable ProviderTheme flow, decoding each update through
 * ThemeEmitCollector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences
import llc.itdev.incy.domain.model.ProviderTheme

class ThemeFlowMapper(
    private val source: Flow<Preferences>,
    private val manager: PreferencesManager

) : Flow<ProviderTheme?> {
    override suspend fun collect(collector: FlowCollector<ProviderTheme?>) {
        // The manager is passed along so decoding uses its Json configuration.
        source.collect(ThemeEmitCollector(collector, manager))
    }
}
