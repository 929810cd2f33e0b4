/*
 * Builds the sync settings section. It subscribes to AppSettings' flows as Compose State and works
 * out whether the current subscription turns on premium settings. It then hands everything to
 * SettingsColumnContent inside a SettingsSection with the sync title and icon. The companion
 * getters read a State's value so that other composables register the read during their own
 * composition. languageMenuExpanded is owned by the caller and passed through unchanged.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.AppSettings

internal class SettingsMainItems(
    private val viewModel: AppSettings,
    private val strings: AppStrings,
    private val colors: AppColors,
    private val onNavigate: (SettingsLink) -> Unit,
    private val languageMenuExpanded: MutableState<Boolean>
) {
    /**
     * Each getter returns state.value. When called during composition, it subscribes the caller,
     * so a change to that state recomposes it. LanguageOptionsColumn uses getSelectedLanguage to
     * compare chip keys.
     */
    companion object {
        fun getCountValue(state: State<Int>): Int = state.value
        fun getIndexValue(state: State<Int>): Int = state.value
        private fun getSubscription(state: State<Subscription?>) = state.value
        fun getFirstFlag(state: State<Boolean>): Boolean = state.value
        fun getSecondFlag(state: State<Boolean>): Boolean = state.value
        fun getThirdFlag(state: State<Boolean>): Boolean = state.value
        fun getFourthFlag(state: State<Boolean>): Boolean = state.value
        fun getFifthFlag(state: State<Boolean>): Boolean = state.value
        fun getSixthFlag(state: State<Boolean>): Boolean = state.value
        fun getSelectedLanguage(state: State<String>): String = state.value
    }

    @Composable
    operator fun LazyItemScope.invoke() {

        // Each collectAsState keeps a subscription while this item is composed, so any emission
        // recomposes it. The State holders, not their values, are what go down to
        // SettingsColumnContent.
        val pushEnabled = viewModel.pushEnabled().collectAsState()
        val refreshInterval = viewModel.refreshInterval().collectAsState()
        val darkMode = viewModel.darkMode().collectAsState()
        val compactLayout = viewModel.compactLayout().collectAsState()
        val autoUpdate = viewModel.autoUpdate().collectAsState()
        val showHints = viewModel.showHints().collectAsState()
        val currentSub = viewModel.subscription().collectAsState()
        // Recomputed only when the subscription changes; missing config counts as not premium
        val isSubPremium = remember(getSubscription(currentSub)) {
            // A subscription without a premium config gives null, and null == true is false. So
            // only a premium config with isPremiumActive turns premium on.
            getSubscription(currentSub)?.premiumConfig?.isPremiumActive == true
        }
        val language = viewModel.language().collectAsState()
        val analyticsEnabled = viewModel.analyticsEnabled().collectAsState()
        val logLevel = viewModel.logLevel().collectAsState()

        SettingsSection(
            title = strings.syncSectionTitle(),
            icon = Icons.Default.CloudSync
        ) {
            // Arguments are positional, so their order must match SettingsColumnContent's
            // parameters. isSubPremium goes as a plain Boolean, while the other flags stay State
            // holders.
            SettingsColumnContent(
                strings,
                viewModel,
                colors,
                isSubPremium,
                onNavigate,
                pushEnabled,
                refreshInterval,
                darkMode,
                compactLayout,
                autoUpdate,
                showHints,
                language,
                languageMenuExpanded,
                analyticsEnabled,
                logLevel
            )(this)
        }
    }
}
