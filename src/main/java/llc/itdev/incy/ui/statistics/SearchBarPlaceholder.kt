/*
 * Decorates a search field by showing a hint text while the query is empty, followed by the field
 * itself.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class SearchBarPlaceholder(
    private val query: String,
    private val strings: AppStrings,
    private val theme: AppColors
) {
    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        // Only an exactly empty query shows the hint; a single space hides it. The hint is emitted
        // before innerTextField, and the caller's container lays out both.
        if (query.isEmpty()) Text(strings.searchPlaceholder(), color = theme.textHint(), fontSize = 14.sp)
        innerTextField()
    }
}
