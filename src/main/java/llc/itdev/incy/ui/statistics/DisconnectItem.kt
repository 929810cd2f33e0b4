package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import llc.itdev.incy.presentation.strings.AppStrings

/**
 * Disconnect action row. Receives all data via constructor.
 *
 * @param strings Strings from AppStrings.
 * @param copiedText MutableState passed to copyToClipboard with the copied scheme.
 */
class DisconnectItem(
    private val strings: AppStrings,
    private val copiedText: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SchemeSection(
            title = strings.disconnectSection(),
            icon = Icons.Default.Stop,
            schemes = listOf(
                SchemeEntry("incy://disconnect", strings.disconnectSchemeDescription()),
                SchemeEntry("incy://close", strings.closeSchemeDescription())
            ),
            onCopy = { scheme -> copyToClipboard(copiedText, scheme) }
        )
    }
}
