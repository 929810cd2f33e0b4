/*
 * Renders a centered, padded placeholder row inside a lazy list when no process entries are shown,
 * and picks its text from the current search query.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

@Composable
internal fun LazyItemScope.EmptyMessageItem(
    strings: AppStrings,
    colors: AppColors,
    searchQuery: MutableState<String>
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        // A non-empty query picks the message that names it, so typing "foo" yields
        // noProcessesMatching("foo"); an empty string falls back to the generic noProcessesFound
        // text.
        Text(
            if (searchQuery.value.isNotEmpty())
                strings.noProcessesMatching(searchQuery.value)
            else
                strings.noProcessesFound(),
            color = colors.mutedTextColor(),
            fontSize = 13.sp
        )
    }
}
