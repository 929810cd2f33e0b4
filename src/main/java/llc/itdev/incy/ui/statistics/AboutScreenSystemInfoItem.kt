package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

internal class AboutScreenSystemInfoItem(
    private val state: AppStrings,
    private val title: String
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SettingsSection(state.systemInfoTitle()) {
            // System.getProperty returns null for an unset key. "Unknown" keeps the row from
            // rendering an empty value.
            InfoRow(state.osNameLabel(), System.getProperty("os.name") ?: "Unknown")
            SettingsDivider()
            InfoRow(state.osArchLabel(), System.getProperty("os.arch") ?: "Unknown")
            SettingsDivider()
            InfoRow(state.javaVersionLabel(), System.getProperty("java.version") ?: "Unknown")
            SettingsDivider()
            // This is the Kotlin standard library version the process runs with, not a build
            // setting.
            InfoRow(state.kotlinVersionLabel(), KotlinVersion.CURRENT.toString())
            SettingsDivider()
            SettingsLinkRow(state.linkRowLabel(), title)
        }
    }
}
