package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import llc.itdev.incy.presentation.strings.AppStrings

// These must only be called from within a LazyColumn/LazyRow items{} block.

@Composable
fun LazyItemScope.ToggleItemContent(strings: AppStrings, copiedText: MutableState<String>) {
    // The copy callback is wrapped in remember, so the same lambda is passed on every
    // recomposition. It forwards the tapped text and copiedText to copyToClipboard.
    SchemeSection(strings.toggleTitle, Icons.Default.SwapHoriz,
        listOf(SchemeEntry("incy://toggle", strings.toggleUrl)),
        remember { { text: String -> copyToClipboard(copiedText, text) } })
}
