/*
 * Builds the System info section as a list item: rows for OS name, architecture, Java version and
 * Kotlin version, with a divider after each row, and then a link row for the given website URL.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

internal class AboutScreenSystemInfoItem(
    private val strings: AppStrings,
    private val websiteUrl: String
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SettingsSection(strings.systemInfoTitle()) {
            // System.getProperty returns null when a property is absent, so each JVM-derived row
            // falls back to the literal "Unknown" instead of showing a blank value.
            InfoRow(strings.osNameLabel(), System.getProperty("os.name") ?: "Unknown")
            SettingsDivider()
            InfoRow(strings.osArchLabel(), System.getProperty("os.arch") ?: "Unknown")
            SettingsDivider()
            InfoRow(strings.javaVersionLabel(), System.getProperty("java.version") ?: "Unknown")
            SettingsDivider()
            // KotlinVersion.CURRENT is the version of the standard library in use, and its
            // toString gives major.minor.patch.
            InfoRow(strings.kotlinVersionLabel(), KotlinVersion.CURRENT.toString())
            SettingsDivider()
            SettingsLinkRow(strings.linkRowLabel(), websiteUrl)
        }
    }
}
