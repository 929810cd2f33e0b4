/*
 * Renders one clickable row, labelled from AppStrings, that opens a fixed channel URI in the
 * system browser when clicked.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import java.awt.Desktop
import java.net.URI
import llc.itdev.incy.presentation.strings.AppStrings

internal class RecommendedVpnButtonContent(
    private val strings: AppStrings,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        SettingsActionItem(
            title = strings.recommendedVpnButtonLabel(),
            onClick = { openRecommendedVpn() }
        )
    }

    private fun openRecommendedVpn() {
        // Any exception, including missing desktop support, is caught and ignored, so a failed
        // open leaves the UI unchanged.
        try {
            Desktop.getDesktop().browse(
                URI("https://t.me/example_channel")
            )
        } catch (e: Exception) {
        }
    }
}
