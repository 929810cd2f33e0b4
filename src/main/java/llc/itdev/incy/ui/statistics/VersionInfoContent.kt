/*
 * Shows three label-value rows with dividers between them: the Xray version and app version read
 * from IncyCore, then a build value fixed in code.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.presentation.strings.AppStrings

internal class VersionInfoContent(
    private val strings: AppStrings,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        SettingsInfoItem(
            label = strings.xrayVersionLabel(),
            value = try {
                IncyCore.getXrayVersion()
            } catch (e: Exception) {
                "—"
            }
        )

        SettingsDivider()

        SettingsInfoItem(
            label = strings.appVersionLabel(),
            value = try {
                IncyCore.getVersion()
            } catch (e: Exception) {
                "—"
            }
        )

        SettingsDivider()

        SettingsInfoItem(
            label = strings.buildLabel(),
            value = "2.0.8"
        )
    }
}
