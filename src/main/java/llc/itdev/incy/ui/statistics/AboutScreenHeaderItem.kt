/*
 * Renders the About section as a list item: a titled SettingsSection whose body comes from a
 * ContactLinksContent that is built from the same strings.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

internal class AboutScreenHeaderItem(
    private val strings: AppStrings
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SettingsSection(strings.aboutSectionTitle()) {
            // ContactLinksContent is built and then called at once with the section's receiver
            // scope, so each recomposition creates a fresh instance.
            ContactLinksContent(strings)(this)
        }
    }
}
