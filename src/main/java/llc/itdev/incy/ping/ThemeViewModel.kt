/*
 * Holds the theme colour, provider theme and dark-mode flag as state flows fed from stored
 * preferences. On creation it launches two main-dispatcher coroutines that collect the stored
 * theme name and provider theme through the collector classes. setTheme saves a choice first and
 * then publishes it.
 */
package llc.itdev.incy.ping

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import llc.itdev.incy.presentation.theme.ThemeColor
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.ProviderTheme

class ThemeViewModel(
    private val preferences: PreferencesManager
) {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the other collection or later
     * setTheme launches.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    internal val mutableTheme = MutableStateFlow(ThemeColor.GREEN)
    val theme: StateFlow<ThemeColor> = mutableTheme.asStateFlow()

    internal val mutableProviderTheme = MutableStateFlow<ProviderTheme?>(null)
    val providerTheme: StateFlow<ProviderTheme?> = mutableProviderTheme.asStateFlow()

    /** The Dark theme switch of the settings; off gives the palette light base colours. */
    val darkMode: StateFlow<Boolean> = preferences.darkMode.stateIn(scope, SharingStarted.Eagerly, true)

    init {
        scope.launch {
            preferences.observeThemeName().collect(ThemeNameCollector(this@ThemeViewModel))
        }
        scope.launch {
            preferences.observeProviderTheme().collect(ProviderThemeCollector(this@ThemeViewModel))
        }
    }

    fun setTheme(newTheme: ThemeColor) {
        scope.launch {
            preferences.saveThemeName(newTheme.name)
            // The state changes only after the save returns, so a save that throws leaves the old
            // theme shown.
            mutableTheme.value = newTheme
        }
    }
}
