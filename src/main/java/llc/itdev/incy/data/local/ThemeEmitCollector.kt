/*
 * Decodes the theme JSON held in each Preferences value into a ProviderTheme, using the manager's
 * Json settings, and forwards the result downstream.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences
import llc.itdev.incy.domain.model.ProviderTheme

class ThemeEmitCollector(
    private val downstream: FlowCollector<ProviderTheme?>,
    private val manager: PreferencesManager
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val themeJson = value.themeJson()
        // A stored theme that fails to parse is treated as absent
        val theme = if (themeJson != null) {
            // Catching here keeps one bad stored value from ending the upstream collection.
            try {
                manager.json().decodeFromString(ProviderTheme.serializer(), themeJson)
            } catch (e: Exception) {
                null
            }
        } else null

        downstream.emit(theme)
    }
}
