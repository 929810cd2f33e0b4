/*
 * Renders the settings screen body into a caller's ColumnScope. It shows an expandable section
 * with the current theme, a two-card layout picker, navigation rows for language and app icon, an
 * auto-calc switch and a scale slider. The instance is built once with its dependencies and then
 * called like a function through invoke, and the State values it holds are read during composition
 * so that their changes recompose it. Layout, auto-calc and scale are written through the view
 * model, and navigation goes out through onItemSelected. The only state written here directly is
 * the expanded flag and the slider's local value.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.ToggleOn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.presentation.theme.AppTheme
import llc.itdev.incy.ping.ThemeViewModel
import llc.itdev.incy.ping.AppSettings

/** 设置主页面的栏目内容 */
internal class SettingsPaletteItemContent(
    private val strings: AppStrings,
    private val colors: AppColors,
    private val onItemSelected: (SettingsDestination) -> Unit,
    private val viewModel: AppSettings,
    private val themeState: State<AppTheme>,
    private val expanded: MutableState<Boolean>,
    private val themeViewModel: ThemeViewModel,
    private val languageCode: State<String>,
) {
    /**
     * Being an operator lets the caller write content(this) inside a Column. Elements are emitted
     * in the order they appear on screen.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {

        // 可展开的区块
        val themeSubtitle = themeOf(themeState).label()
        val isExpanded = isExpanded(expanded)
        // The expanded flag belongs to whoever built this class. Clicking flips it through
        // toggleExpanded, which recomposes this section with the other isExpanded value.
        ExpandableSection(
            title = strings.colorThemeTitle(),
            subtitle = themeSubtitle,
            expanded = isExpanded,
            onClick = { toggleExpanded(expanded) },
        ) {
            // The details receive the themeState object itself rather than the derived subtitle,
            // so they read the theme on their own.
            ThemeSwatchRow(colors, themeViewModel, themeState)
        }

        Spacer(Modifier.height(12.dp))

        // 布局样式
        Text(
            text = strings.layoutStyleTitle(),
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
            color = colors.textSecondary(),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // collectAsState subscribes to the layout flow, and each emission recomposes the row.
            // A stored value that is neither "classic" nor "compact" leaves both cards unselected.
            val layout by viewModel.layoutStyle().collectAsState()
            // The list order sets the left-to-right card order. Each key is both the comparison
            // value and the string passed to setLayoutStyle.
            val items = listOf("classic" to strings.classicLayout(), "compact" to strings.compactLayout())
            items.forEach { (key, label) ->
                val selected = layout == key
                // weight(1f) splits the row equally between the cards. clip comes before
                // background so the fill follows the rounded corners. clickable comes before
                // padding so the padded area is also tappable. A selected card gets a 10% primary
                // fill and a 2dp border at 50% primary; otherwise it gets the surface fill and a
                // 1dp outline.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (selected) colors.primary().copy(alpha = 0.1f) else colors.surface()
                        )
                        .border(
                            if (selected) 2.dp else 1.dp,
                            if (selected) colors.primary().copy(alpha = 0.5f) else colors.outline(),
                            RoundedCornerShape(12.dp)
                        )
                        .clickable { selectLayout(viewModel, key) }
                        .padding(vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Every key other than "classic" gets the ToggleOn icon. The description is
                    // null because the label text follows directly below.
                    Icon(
                        imageVector = if (key == "classic") Icons.Default.RadioButtonChecked else Icons.Default.ToggleOn,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = if (selected) colors.primary() else colors.textSecondary(),
                    )
                    Text(
                        label,
                        color = if (selected) colors.primary() else colors.textSecondary(),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        // Each divider is a 50%-alpha outline with 4dp of vertical padding, repeated between every
        // row below.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = colors.outline().copy(alpha = 0.5f),
        )

        // 语言设置
        val currentLanguageCode = languageCodeOf(languageCode)
        // When no language entry has the current code, the subtitle falls back to the literal
        // "System". A matching entry shows its flag, a space and its name.
        val currentLanguage = LocalAppStrings.languages().firstOrNull { it.code == currentLanguageCode }
        val languageSubtitle = if (currentLanguage != null) {
            "${currentLanguage.flag} ${currentLanguage.name}"
        } else "System"
        // Tapping only reports LANGUAGE to onItemSelected, and the caller decides how to navigate.
        SettingsItem(
            title = strings.language(),
            subtitle = languageSubtitle,
            onClick = { openLanguageSettings(onItemSelected) },
            icon = Icons.Default.Language,
            tint = colors.secondary(),
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = colors.outline().copy(alpha = 0.5f),
        )

        // 图标外观
        SettingsItem(
            title = strings.appIcon(),
            subtitle = strings.appIconDescription(),
            onClick = {
                openAppIconSettings(onItemSelected)
            },
            icon = Icons.Default.Palette,
            tint = colors.primary(),
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = colors.outline().copy(alpha = 0.5f),
        )

        // The switch shows whatever the flow last emitted. onCheckedChange forwards the new value
        // to the view model and sets no local state, so the toggle moves only after the flow
        // emits.
        val autoCalcEnabled by viewModel.autoCalcEnabled().collectAsState()
        SettingsSwitchItem(
            title = strings.autoCalcTitle(),
            subtitle = strings.autoCalcDescription(),
            checked = autoCalcEnabled,
            onCheckedChange = { setAutoCalcEnabled(viewModel, it) },
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = colors.outline().copy(alpha = 0.5f),
        )

        // 滑块在拖动时只改本地值，松手后才写回
        val scaleFromPrefs = intValueOf(viewModel.scale().collectAsState())
        // remember is keyed on the stored scale. When that value changes, the local float is
        // recreated from it and any uncommitted drag value is discarded. Between such changes, the
        // drag value survives recomposition.
        val sliderScale = remember(scaleFromPrefs) {
            mutableStateOf(scaleFromPrefs.toFloat())
        }
        Column(
            modifier = Modifier
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(strings.scaleTitle(), color = colors.textPrimary(), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(2.dp))
                    Text(strings.scaleDescription(), color = colors.textSecondary(), fontSize = 12.sp)
                }
                // The label reads the local float truncated to an Int, so it updates live while
                // dragging, for example 135.0 shows as "135%".
                Text("${floatValueOf(sliderScale).toInt()}%", color = colors.primary(), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            // A range of 100 to 200 with 19 steps gives 21 positions 5 apart (100, 105, …, 200).
            // onValueChange only moves the local value; onValueChangeFinished commits it once on
            // release.
            Slider(
                value = floatValueOf(sliderScale),
                onValueChange = { setSliderValue(sliderScale, it) },
                valueRange = 100f..200f,
                steps = 19,
                onValueChangeFinished = {
                    applySliderValue(viewModel, sliderScale)
                },
                colors = SliderDefaults.colors(
                    thumbColor = colors.primary(),
                    activeTrackColor = colors.primary(),
                    inactiveTrackColor = colors.primary().copy(alpha = 0.2f),
                ),
            )
        }
    }

    /**
     * This reads the current flag and writes back its negation.
     */
    private fun toggleExpanded(state: MutableState<Boolean>) {
        setExpanded(state, !isExpanded(state))
    }

    /**
     * The destination is emitted unchanged, and nothing is recorded here.
     */
    private fun openLanguageSettings(function: (SettingsDestination) -> Unit) {
        function(SettingsDestination.LANGUAGE)
    }

    private fun openAppIconSettings(function: (SettingsDestination) -> Unit) {
        function(SettingsDestination.APP_ICON)
    }

    /**
     * layout is one of the keys from the card list.
     */
    private fun selectLayout(viewModel: AppSettings, layout: String) {
        viewModel.setLayoutStyle(layout)
    }

    /**
     * The value comes straight from the switch callback, which is the new checked state.
     */
    private fun setAutoCalcEnabled(viewModel: AppSettings, enabled: Boolean) {
        viewModel.setAutoCalcEnabled(enabled)
    }

    private fun intValueOf(state: State<Int>): Int {
        return state.value
    }

    private fun floatValueOf(state: MutableState<Float>): Float {
        return state.value
    }

    /**
     * This changes only the local slider state, and nothing is persisted until applySliderValue
     * runs.
     */
    private fun setSliderValue(state: MutableState<Float>, value: Float) {
        state.value = value
    }

    /**
     * toInt truncates toward zero, so 150.0 is stored as 150. If the scale flow then emits the new
     * value, the remember key at the slider changes and the local float is rebuilt from it.
     */
    private fun applySliderValue(viewModel: AppSettings, state: MutableState<Float>) {
        viewModel.setScale(floatValueOf(state).toInt())
    }

    private fun themeOf(state: State<AppTheme>): AppTheme = state.value

    private fun languageCodeOf(state: State<String>): String = state.value

    private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

    private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }
}
