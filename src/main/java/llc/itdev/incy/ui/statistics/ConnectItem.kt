package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import llc.itdev.incy.presentation.strings.AppStrings

/**
 * Connect action row. Receives all data via constructor.
 *
 * @param strings Strings from AppStrings.
 * @param copiedText MutableState passed to copyToClipboard with the copied scheme.
 */
class ConnectItem(
    private val strings: AppStrings,
    private val copiedText: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SchemeSection(
            title = strings.connectSection(),
            icon = Icons.Default.PlayArrow,
            schemes = listOf(
                SchemeEntry("incy://connect", strings.connectSchemeDescription()),
                SchemeEntry("incy://open", strings.openSchemeDescription())
            ),
            onCopy = { scheme -> copyToClipboard(copiedText, scheme) }
        )
    }
}
