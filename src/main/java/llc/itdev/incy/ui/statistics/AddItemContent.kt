/*
 * Renders the add section with two link patterns, one ending in a literal {base64} segment and one
 * in a {url} segment, each paired with its localized text.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import llc.itdev.incy.presentation.strings.AppStrings

@Composable
fun LazyItemScope.AddItemContent(strings: AppStrings, copiedText: MutableState<String>) {
    // Entries appear in this order, import before add. The remembered callback hands the copied
    // text and the shared state to copyToClipboard.
    SchemeSection(strings.addTitle, Icons.Default.Add, listOf(
        SchemeEntry("incy://import/{base64}", strings.importUrl),
        SchemeEntry("incy://add/{url}", strings.addUrl)
    ), remember { { text: String -> copyToClipboard(copiedText, text) } })
}
