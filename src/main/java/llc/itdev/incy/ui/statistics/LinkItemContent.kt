/*
 * Fills a column with two link rows. When tapped, each row reports its own SettingsLink constant
 * to the one shared onLinkClick callback.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

@Composable
internal fun ColumnScope.LinkItemContent(
    strings: AppStrings,
    onLinkClick: (SettingsLink) -> Unit,
    colors: AppColors
) {
    // The click lambdas differ only in the constant they pass, so the caller can tell the rows
    // apart only by that value.
    SettingsRow(strings.urlSchemesTitle(), strings.urlSchemesDescription(), { onLinkClick(SettingsLink.URL_SCHEMES) }, Icons.Default.Link, colors.secondary())
    SettingsRow(strings.aboutTitle(), strings.aboutDescription(), { onLinkClick(SettingsLink.ABOUT) }, Icons.Default.Info, colors.textSecondary())
}
