/*
 * Composable row content that shows a download icon followed by the download label, both in the
 * theme's content color. The nested Row centers the 16dp icon vertically against the 13sp text and
 * keeps 6dp between them.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class DownloadRowContent(
    private val colors: AppColors,
    private val labels: AppStrings,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null, so accessibility services treat the icon as decorative
            // and read only the label beside it.
            Icon(
                imageVector = Icons.Default.Download,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.contentColor(),
            )
            // Uses the same 13sp size and content color as RowLabelContent's action label, so both
            // kinds of row look alike.
            Text(
                text = labels.downloadLabel(),
                color = colors.contentColor(),
                fontSize = 13.sp,
            )
        }
    }
}
