/*
 * Fills a caller's row with a delete action's content: a 14 dp delete icon, a 4 dp gap and a 12 sp
 * delete label.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings

@Composable
internal fun RowScope.ServerInfoDeleteAction(strings: AppStrings) {
    // The icon has no content description, so the label beside it is what names the action to
    // accessibility services.
    Icon(
        Icons.Filled.Delete,
        contentDescription = null,
        modifier = Modifier.size(14.dp)
    )
    Spacer(Modifier.width(4.dp))
    Text(strings.deleteLabel, fontSize = 12.sp)
}
