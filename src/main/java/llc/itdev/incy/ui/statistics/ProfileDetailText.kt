package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AddContentStrings

internal class ProfileDetailText(
    private val profile: AddContentStrings,
) {
    @Composable
    operator fun invoke() {
        // Renders the detail string with whatever text style surrounds this call.
        Text(profile.profileDetail())
    }
}
