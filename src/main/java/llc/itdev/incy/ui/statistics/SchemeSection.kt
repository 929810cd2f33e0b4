/*
 * The URL-scheme sections: each lists `incy://` links with their descriptions and a copy button.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.LocalAppColors

/** A deep link such as `incy://connect` and the text that explains it. */
data class SchemeEntry(val scheme: String, val description: String)

/** Card titled [title] listing [schemes]; each copy button hands its scheme to [onCopy]. */
@Composable
fun SchemeSection(title: String, icon: ImageVector, schemes: List<SchemeEntry>, onCopy: (String) -> Unit) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current
    SettingsSection(title, icon) {
        schemes.forEachIndexed { index, entry ->
            if (index > 0) SettingsDivider()
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(entry.scheme, color = colors.accent, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                    Text(entry.description, color = colors.textSecondary, fontSize = 12.sp)
                }
                IconButton(onClick = { onCopy(entry.scheme) }) {
                    Icon(
                        Icons.Default.ContentCopy,
                        contentDescription = strings.copyLabel,
                        modifier = Modifier.size(18.dp),
                        tint = colors.textSecondary
                    )
                }
            }
        }
    }
}

/** Puts [text] on the system clipboard and stores it in [copied], which shows the copy notice. */
fun copyToClipboard(copied: MutableState<in String>, text: String) {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    copied.value = text
}
