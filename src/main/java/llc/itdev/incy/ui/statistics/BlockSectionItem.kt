/*
 * Renders the block section as a lazy-list item. It shows as checked while the shared type state
 * holds "block", and it shows how many non-blank lines each of the two text states holds.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import llc.itdev.incy.presentation.theme.AppColors

@Composable
internal fun LazyItemScope.BlockSectionItem(
    palette: AppColors,
    typeState: MutableState<String?>,
    ipsText: MutableState<String>,
    domainsText: MutableState<String>
) {
    val selected = typeState.value == "block"
    // Blank lines are not counted, so "a\n\n b" gives 2, and an empty string splits into one blank
    // line and gives 0.
    val ipsCount = ipsText.value.lines().count { it.isNotBlank() }
    val domainsCount = domainsText.value.lines().count { it.isNotBlank() }
    BlockSection(
        title = "Block",
        color = palette.error,
        checked = selected,
        // Reads the current state on click so the toggle never uses a stale value
        onToggle = { typeState.value = if (typeState.value == "block") null else "block" },
        ipsCount = ipsCount,
        domainsCount = domainsCount
    ) {
        // The content gets the same state objects, so any edits it makes change the counts above
        // on the next recomposition.
        BlockRouteItemContent(domainsText, ipsText)
    }
}
