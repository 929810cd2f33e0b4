/*
 * Fills a button's row with a small clear icon followed by the localized clear label. Because the
 * operator extends RowScope, an instance can only be invoked inside Row-style content, such as a
 * button's content lambda.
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

/** Icon + text label row for the "Clear" button. */
internal class ClearIconLabel(private val strings: AppStrings) {
    @Composable
    operator fun RowScope.invoke() {
        // The description is null because the label text beside it names the action, so
        // accessibility services skip the icon.
        Icon(
            Icons.Default.Clear,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        // The gap is 6dp, the same as PasteIconLabel.
        Spacer(Modifier.width(6.dp))
        Text(strings.clearLabel())
    }
}
