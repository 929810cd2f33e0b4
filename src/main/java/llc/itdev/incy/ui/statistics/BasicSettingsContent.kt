/*
 * Renders the basic profile controls: a text field for the profile name and, 16 dp below it, a
 * switch for the global proxy flag. Both are controlled inputs, so they read from and write back
 * to the caller's MutableState objects.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class BasicSettingsContent(
    private val profileName: MutableState<String>,
    private val globalProxy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Each edit replaces the whole string in profileName, and that write recomposes the field
        // with the new value.
        SettingsTextField(
            label = "Profile name",
            value = profileName.value,
            onValueChange = { profileName.value = it }
        )
        Spacer(modifier = Modifier.height(16.dp))
        SettingsSwitch(
            title = "Global proxy",
            subtitle = "Route all traffic through VPN",
            checked = globalProxy.value,
            onCheckedChange = { globalProxy.value = it }
        )
    }
}
