/*
 * Renders the routing section: two routing link patterns, both carrying a {base64} segment, whose
 * copies go into the caller's copiedText state.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import llc.itdev.incy.presentation.strings.AppStrings

@Composable
fun LazyItemScope.RoutingItemContent(strings: AppStrings, copiedText: MutableState<String>) {
    // The two patterns differ only in add versus onadd, and each has its own localized string. The
    // callback is remembered, so it stays the same object across recompositions.
    SchemeSection(strings.routingTitle, Icons.Default.AccountTree, listOf(
        SchemeEntry("incy://routing/add/{base64}", strings.routingAddUrl),
        SchemeEntry("incy://routing/onadd/{base64}", strings.routingOnAddUrl)
    ), remember { { text: String -> copyToClipboard(copiedText, text) } })
}
