/*
 * Emits the theme colour name of each Preferences snapshot downstream, one String per snapshot,
 * repeats included.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class ThemeNameEmitCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value.themeName())
    }
}
