/*
 * Draws a 16 dp clear icon, a 6 dp gap and then the clear label from AppStrings, as content for a
 * row. The RowScope parameter is accepted but not used, and the strings are fixed when the
 * instance is built.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.strings.AppStrings

private class ClearIconContent(
    private val strings: AppStrings
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The icon has no content description; the label that follows carries the text.
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(text = strings.clearLabel())
    }
}
