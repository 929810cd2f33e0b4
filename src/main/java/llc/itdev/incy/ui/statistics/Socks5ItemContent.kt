/*
 * Renders the SOCKS5 proxy entry as a settingsItem with a fixed title and a lock icon, and builds
 * its body with Socks5ItemBody. The settings, palette, three states and clipboard manager are only
 * passed through to that body, and this class reads none of them itself.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.AppSettings

internal class Socks5ItemContent(
    private val settings: AppSettings,
    private val palette: AppColors,
    private val enabledState: State<Boolean>,
    private val credentialsState: State<Pair<String, String>>,
    private val clipboardManager: ClipboardManager,
    private val systemProxyState: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A new Socks5ItemBody is built each time the content lambda runs and is then invoked with
        // that lambda's receiver as its argument.
        settingsItem(
            title = "SOCKS5 / Прокси",
            icon = Icons.Default.Lock,
            content = { Socks5ItemBody(
                settings = settings, palette = palette,
                enabledState = enabledState, credentialsState = credentialsState,
                clipboardManager = clipboardManager, systemProxyState = systemProxyState
            )(this) }
        )
    }
}
