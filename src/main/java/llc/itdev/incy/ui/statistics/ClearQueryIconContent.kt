/*
 * Shows a small clear button only while the shared query text is non-empty; tapping it writes an
 * empty string back through setSearchText.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

@Composable
fun ClearQueryIconContent(query: MutableState<String>, theme: AppColors) {
    // Hidden on empty text, so the trailing slot stays blank until the user types.
    if (query.getSearchText().isNotEmpty()) {
        IconButton(onClick = { query.clearQuery() }, modifier = Modifier.size(20.dp)) {
            CloseIcon(theme)()
        }
    }
}

private fun MutableState<String>.clearQuery() {
    this.setSearchText("")
}
