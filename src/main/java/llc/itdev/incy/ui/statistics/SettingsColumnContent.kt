/*
 * Renders the settings column as a composable lambda with a ColumnScope receiver, so an instance
 * can be passed wherever Column content is expected. Each toggle and chip reads its displayed
 * value from a State supplied by the caller and sends user input to an AppSettings setter, so what
 * is shown changes only when those State objects change. The only state this class writes itself
 * is languageMenuExpanded. Two chip rows appear under their toggles, and the two links at the end
 * hand a SettingsDestination to onNavigate.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.data.local.PreferencesManager

/**
 * All State values are read inside invoke, so the caller's recomposition picks up new values
 * without a new instance; showAdvanced is a plain val, so changing it needs a new instance.
 */
internal class SettingsColumnContent(
    private val strings: AppStrings,
    private val viewModel: AppSettings,
    private val colors: AppColors,
    private val showAdvanced: Boolean,
    private val onNavigate: (SettingsDestination) -> Unit,
    private val pushEnabled: State<Boolean>,
    private val refreshInterval: State<Int>,
    private val darkMode: State<Boolean>,
    private val compactLayout: State<Boolean>,
    private val autoUpdate: State<Boolean>,
    private val showHints: State<Boolean>,
    private val selectedLanguageKey: State<String>,
    private val languageMenuExpanded: MutableState<Boolean>,
    private val analyticsEnabled: State<Boolean>,
    private val selectedLogLevel: State<Int>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        settingsRow(
            title = strings.pushEnabledTitle(),
            subtitle = strings.pushEnabledSubtitle(),
            checked = pushEnabled.value,
            onCheckedChange = { setPushEnabled(viewModel, it) }
        )
        // Interval chips are shown only while pushEnabled is true; hiding them calls no setter.
        if (pushEnabled.value) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each option's first component is compared to refreshInterval and passed to
                // setRefreshInterval, and the second is the label; if refreshInterval matches no
                // option, no chip is highlighted.
                for ((index, label) in PreferencesManager.refreshIntervalOptions()) {
                    val isSelected = refreshInterval.value == index
                    // clip comes before background so the 15 percent primary tint follows the
                    // rounded corners, and clickable comes before padding so the padding is part
                    // of the touch area.
                    Text(
                        text = label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (isSelected) colors.primary().copy(alpha = 0.15f) else Color.Transparent)
                            .clickable { setRefreshInterval(viewModel, index) }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = if (isSelected) colors.primary() else colors.textSecondary(),
                        fontSize = 12.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }

        settingsRow(
            title = strings.darkModeTitle(),
            subtitle = strings.darkModeSubtitle(),
            checked = darkMode.value,
            onCheckedChange = { setDarkMode(viewModel, it) }
        )
        settingsRow(
            title = strings.compactLayoutTitle(),
            subtitle = strings.compactLayoutSubtitle(),
            checked = compactLayout.value,
            onCheckedChange = { setCompactLayout(viewModel, it) }
        )
        settingsRow(
            title = strings.autoUpdateTitle(),
            subtitle = strings.autoUpdateSubtitle(),
            checked = autoUpdate.value,
            onCheckedChange = { setAutoUpdate(viewModel, it) }
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = colors.outline().copy(alpha = 0.5f)
        )
        // With showAdvanced true the row always shows checked, is unlocked and uses the locked
        // subtitle; with showAdvanced false it is locked and follows showHints, so
        // showAdvanced false with showHints true gives checked true and isLocked true.
        settingsRow(
            title = strings.showHintsTitle(),
            subtitle = if (showAdvanced) strings.showHintsLockedSubtitle() else strings.showHintsSubtitle(),
            checked = showAdvanced || showHints.value,
            isLocked = !showAdvanced,
            onCheckedChange = { setShowHints(viewModel, it) }
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = colors.outline().copy(alpha = 0.5f)
        )
        // Expanded state lives in the caller's MutableState; onCollapse inverts it rather than
        // setting false, so a call while collapsed opens the menu.
        settingsExpandableRow(
            title = strings.languageTitle(),
            // Display name of the selected language, or its raw key when it is not listed
            subtitle = PreferencesManager.languageOptions().find { it.first == selectedLanguageKey.value }?.second
                ?: selectedLanguageKey.value,
            expanded = languageMenuExpanded.value,
            onCollapse = { toggleExpanded(languageMenuExpanded) },
            collapseContent = {
                LanguageOptionsColumn(
                    colors = colors,
                    viewModel = viewModel,
                    selectedLanguage = selectedLanguageKey
                ).run { invoke() }
            }
        )
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = colors.outline().copy(alpha = 0.5f)
        )
        // Both this toggle's checked value and whether the log level row below is shown come from
        // analyticsEnabled.
        settingsRow(
            title = strings.analyticsTitle(),
            subtitle = strings.analyticsSubtitle(),
            checked = analyticsEnabled.value,
            onCheckedChange = { setAnalyticsEnabled(viewModel, it) }
        )

        if (analyticsEnabled.value) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Levels are a fixed list, so a selectedLogLevel of 2 highlights none of the four
                // chips; tapping a chip passes that exact number to setLogLevel.
                for (level in listOf(1, 3, 5, 7)) {
                    val isSelected = selectedLogLevel.value == level
                    Text(
                        text = "$level",
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (isSelected) colors.primary().copy(alpha = 0.15f) else Color.Transparent)
                            .clickable { setLogLevel(viewModel, level) }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = if (isSelected) colors.primary() else colors.textSecondary(),
                        fontSize = 12.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
                // The hint follows the chips in the same Row and is centred vertically against
                // them.
                Text(
                    text = strings.logLevelHint(),
                    modifier = Modifier.align(Alignment.CenterVertically),
                    color = colors.textSecondary(),
                    fontSize = 11.sp
                )
            }
        }

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = colors.outline().copy(alpha = 0.5f)
        )
        // Links only report a destination through onNavigate; no navigation happens in this class.
        settingsLink(
            title = strings.pingTitle(),
            subtitle = strings.pingSubtitle(),
            onClick = { navigateToPing(onNavigate) },
            icon = Icons.Default.Speed,
            iconTint = colors.secondary()
        )
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = colors.outline().copy(alpha = 0.5f)
        )
        settingsLink(
            title = strings.statisticsTitle(),
            subtitle = strings.statisticsSubtitle(),
            onClick = { navigateToStatistics(onNavigate) },
            icon = Icons.Default.BarChart,
            iconTint = colors.primary()
        )
    }

    /**
     * Each setter forwards its argument unchanged to the matching AppSettings method; the
     * viewModel parameter shadows the property of the same name, and every call site passes that
     * property.
     */
    private fun setPushEnabled(viewModel: AppSettings, enabled: Boolean) =
        viewModel.setPushEnabled(enabled)

    private fun setRefreshInterval(viewModel: AppSettings, interval: Int) =
        viewModel.setRefreshInterval(interval)

    private fun setDarkMode(viewModel: AppSettings, enabled: Boolean) =
        viewModel.setDarkMode(enabled)

    private fun setCompactLayout(viewModel: AppSettings, enabled: Boolean) =
        viewModel.setCompactLayout(enabled)

    private fun setAutoUpdate(viewModel: AppSettings, enabled: Boolean) =
        viewModel.setAutoUpdate(enabled)

    private fun setShowHints(viewModel: AppSettings, enabled: Boolean) =
        viewModel.setShowHints(enabled)

    private fun setAnalyticsEnabled(viewModel: AppSettings, enabled: Boolean) =
        viewModel.setAnalyticsEnabled(enabled)

    private fun setLogLevel(viewModel: AppSettings, level: Int) =
        viewModel.setLogLevel(level)

    /**
     * Reading and writing the same MutableState in place makes readers of languageMenuExpanded
     * recompose with the flipped value.
     */
    private fun toggleExpanded(state: MutableState<Boolean>) {
        state.value = !state.value
    }

    /**
     * Both navigation helpers pass a fixed SettingsDestination constant to the supplied callback.
     */
    private fun navigateToPing(onNavigate: (SettingsDestination) -> Unit) =
        onNavigate(SettingsDestination.PING)

    private fun navigateToStatistics(onNavigate: (SettingsDestination) -> Unit) =
        onNavigate(SettingsDestination.STATISTICS)

}
