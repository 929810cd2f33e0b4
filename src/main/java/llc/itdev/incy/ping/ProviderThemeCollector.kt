/*
 * Copies each emitted provider theme into the view model's state only when it is non-null and
 * active; otherwise the previous value stays.
 */
package llc.itdev.incy.ping

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.domain.model.ProviderTheme

class ProviderThemeCollector(private val viewModel: ThemeViewModel) : FlowCollector<ProviderTheme?> {
    override suspend fun emit(value: ProviderTheme?) {
        if (value != null && value.isActive()) {
            viewModel.mutableProviderTheme.value = value
        }
    }
}
