/*
 * Turns an appearance settings section into a lazy list item: it wraps SettingsItem, titled from
 * strings and shown with a palette icon, around content built by SettingsPaletteItemContent. Every
 * constructor value is passed on unchanged, with onNavigate given as onItemSelected, appSettings
 * as viewModel and themeExpanded as expanded.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.presentation.theme.ThemeColor
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ping.ThemeViewModel

/**
 * Holds no remembered state. The theme-expanded flag, theme state and language code come from the caller, so
 * they outlive disposal of this item.
 */
internal class SettingsPaletteItem(
    private val strings: AppStrings,
    private val colors: AppColors,
    private val onNavigate: (SettingsLink) -> Unit,
    private val appSettings: AppSettings,
    private val themeState: State<ThemeColor>,
    private val themeExpanded: MutableState<Boolean>,
    private val themeViewModel: ThemeViewModel,
    private val languageCode: State<String>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        SettingsItem(
            title = strings.appearanceTitle(),
            icon = Icons.Default.Palette,
        ) {
            // The result is invoked at once with this, the receiver that SettingsItem gives its
            // trailing lambda. The call is made again each time that lambda recomposes, while the
            // state stays in the objects passed in.
            SettingsPaletteItemContent(
                strings = strings,
                colors = colors,
                onItemSelected = onNavigate,
                viewModel = appSettings,
                themeState = themeState,
                expanded = themeExpanded,
                themeViewModel = themeViewModel,
                languageCode = languageCode,
            )(this)
        }
    }
}
