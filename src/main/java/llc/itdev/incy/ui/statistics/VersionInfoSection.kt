/*
 * Places VersionInfoContent inside a settings section titled from AppStrings, handing it the
 * section's content scope so its rows are laid out within that section.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

internal class VersionInfoSection(
    private val strings: AppStrings,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        SettingsSection(
            title = strings.versionSectionTitle()
        ) {
            VersionInfoContent(strings)(this)
        }
    }
}
