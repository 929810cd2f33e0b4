/*
 * Renders five clickable rows for terms, privacy, licences, email and Telegram, with a divider
 * between each pair, so four dividers in all. Clicking a row passes a fixed URI to the system
 * desktop browser. Each click handler is a private method with its own try block, so a failure
 * opening one link does not affect the others.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import java.awt.Desktop
import java.net.URI
import llc.itdev.incy.presentation.strings.AppStrings

internal class ContactLinksContent(
    private val strings: AppStrings,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        SettingsActionItem(
            title = strings.termsLabel(),
            onClick = { openTermsLink() }
        )

        SettingsDivider()

        SettingsActionItem(
            title = strings.privacyLabel(),
            onClick = { openPrivacyLink() }
        )

        SettingsDivider()

        SettingsActionItem(
            title = strings.licensesLabel(),
            onClick = { openLicensesLink() }
        )

        SettingsDivider()

        // The subtitle shows the same address that the mailto URI in sendEmail opens.
        SettingsActionItem(
            title = strings.contactEmailLabel(),
            subtitle = "main@vendor.example",
            onClick = { sendEmail() }
        )

        SettingsDivider()

        SettingsActionItem(
            title = "Telegram",
            subtitle = "@vendor_public",
            onClick = { openTelegramLink() }
        )
    }

    private fun openTermsLink() {
        // Desktop.getDesktop throws on platforms without desktop support, and browse can throw on
        // I/O or security errors; the empty catch turns any such failure into a click that does
        // nothing.
        try {
            Desktop.getDesktop().browse(
                URI("https://vendor.example/terms.html")
            )
        } catch (e: Exception) {
        }
    }

    private fun openPrivacyLink() {
        try {
            Desktop.getDesktop().browse(
                URI("https://vendor.example/privacy.html")
            )
        } catch (e: Exception) {
        }
    }

    private fun openLicensesLink() {
        try {
            Desktop.getDesktop().browse(
                URI("https://vendor.example/licenses.html")
            )
        } catch (e: Exception) {
        }
    }

    private fun sendEmail() {
        try {
            Desktop.getDesktop().browse(
                URI("mailto:main@vendor.example")
            )
        } catch (e: Exception) {
        }
    }

    private fun openTelegramLink() {
        try {
            Desktop.getDesktop().browse(
                URI("https://t.me/vendor_public")
            )
        } catch (e: Exception) {
        }
    }
}
