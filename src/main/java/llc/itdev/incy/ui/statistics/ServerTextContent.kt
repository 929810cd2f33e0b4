package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.strings.AddContentStrings

/**
 * Shows the string from menuText() as-is, with no styling or truncation.
 */
@Composable
fun ServerTextContent(server: AddContentStrings) {
    Text(server.menuText())
}
