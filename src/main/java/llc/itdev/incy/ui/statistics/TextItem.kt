/*
 * Shows the given text as a section title in a lazy list.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.TextItem(text: String) {
    SectionTitle(text)
}
