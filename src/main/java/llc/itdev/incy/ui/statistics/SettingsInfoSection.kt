/*
 * Builds the info section of a lazy list: a SettingsSection with an info icon whose body is the
 * two link rows from LinkItemContent, with each tap forwarded to onLinkClick.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

@Composable
fun LazyItemScope.SettingsInfoSection(
    strings: AppStrings,
    onLinkClick: (SettingsLink) -> Unit,
    colors: AppColors
) {
    SettingsSection(strings.infoSectionTitle(), Icons.Default.Info) {
        LinkItemContent(strings, onLinkClick, colors)
    }
}
