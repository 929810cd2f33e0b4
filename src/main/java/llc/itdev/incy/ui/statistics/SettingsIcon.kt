/*
 * Draws the filled settings glyph at 18 dp with a null content description, so accessibility
 * services treat it as decorative.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsIcon() { Icon(Icons.Default.Settings, null, Modifier.size(18.dp)) }
