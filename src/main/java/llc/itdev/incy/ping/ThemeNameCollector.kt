package llc.itdev.incy.ping

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.presentation.theme.ThemeColor

class ThemeNameCollector(private val viewModel: ThemeViewModel) : FlowCollector<String> {
    // Unknown stored names fall back to the default color.
    override suspend fun emit(value: String) {
        // The match is case-sensitive on the enum constant name, which is what setTheme stores.
        val match = ThemeColor.entries.find { it.name == value } ?: ThemeColor.GREEN
        viewModel.mutableTheme.value = match
    }
}
