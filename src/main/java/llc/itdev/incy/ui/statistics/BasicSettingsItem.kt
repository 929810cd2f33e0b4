/*
 * Wraps the basic profile controls in a section titled "Basic". It passes the caller's state
 * holders through unchanged, so edits reach the same MutableState objects.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class BasicSettingsItem(
    private val profileName: MutableState<String>,
    private val globalProxy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingsSection(title = "Basic") {
            BasicSettingsContent(profileName, globalProxy)()
        }
    }
}
