/*
 * Renders the link label from AppStrings; it takes a RowScope so it can be invoked inside row
 * content, but does not use it.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AppStrings

internal class AddContentLabel(
    private val strings: AppStrings
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(strings.linkLabel())
    }
}
