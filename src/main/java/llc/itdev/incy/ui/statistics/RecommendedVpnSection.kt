/*
 * Wraps the recommended-VPN button in a settings section titled from AppStrings. It passes the
 * section's content scope to RecommendedVpnButtonContent, which is rebuilt on each composition.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

internal class RecommendedVpnSection(
    private val strings: AppStrings,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        SettingsSection(
            title = strings.recommendedVpnSectionTitle()
        ) {
            RecommendedVpnButtonContent(strings)(this)
        }
    }
}
