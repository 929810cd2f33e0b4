/*
 * Lazy-list item for the server search field: the text shown comes from the query State, and each
 * edit goes to ServersViewModel.setSearchQuery rather than to state kept here.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import llc.itdev.incy.ping.ServersViewModel

internal class SearchItemContent(
    private val serversViewModel: ServersViewModel,
    private val query: State<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val query = getStringValue(query)
        // Keyed only on the view model, because the new text arrives as the lambda's argument and
        // so doesn't need to be captured.
        val onQueryChange = remember(serversViewModel) { { value: String -> serversViewModel.setSearchQuery(value) } }
        showSearchField(query = query, onQueryChange = onQueryChange)
    }
}
