/*
 * Renders the import button's contents, choosing between a progress spinner and a download icon
 * with its label from the Boolean in savingState. The caller owns that state. ImportProfileAction
 * takes a saving state too and calls setDone with false after saving, whether the save succeeded
 * or failed.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

/** Shows a spinner while the flag is set, otherwise a Download icon + text label. */
internal class DownloadStatusRow(
    private val colors: AppColors,
    private val strings: AppStrings,
    private val savingState: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // When the flag is true, only the spinner is drawn, with no label.
        if (readFlag(savingState)) {
            // The spinner uses the same 16dp size as the download icon.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = colors.accent(),
                strokeWidth = 2.dp,
            )
        } else {
            // The description is null because the label next to it carries the meaning.
            Icon(
                Icons.Default.Download,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            // The gap here is 8dp, wider than the 6dp in the clear and paste labels.
            Spacer(Modifier.width(8.dp))
            Text(strings.importLabel())
        }
    }
}
