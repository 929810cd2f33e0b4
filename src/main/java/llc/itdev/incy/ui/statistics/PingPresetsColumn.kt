/*
 * Lets the user edit a ping target URL in a text field or pick one of three fixed presets. The
 * field and the preset rows read and write one remembered url string, so typing updates the
 * highlighted row and tapping a row replaces the field text at once. A preset counts as selected
 * only when the text exactly equals its URL. The url is saved as the ping URL of the settings.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

@Composable
fun ColumnScope.PingPresetsColumn(
    colors: AppColors,
    strings: AppStrings,
    settings: AppSettings,
) {
    // Starts from the saved ping URL; a pause of half a second in typing saves the text.
    var url by remember { mutableStateOf(settings.pingUrl.value.ifBlank { "https://www.gstatic.com/generate_204" }) }
    LaunchedEffect(url) { delay(500); if (url.isNotBlank() && url.trim() != settings.pingUrl.value) settings.setPingUrl(url.trim()) }
    OutlinedTextField(
        value = url,
        onValueChange = { url = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = androidx.compose.ui.text.TextStyle(color = colors.textPrimary, fontSize = 13.sp),
        placeholder = { PingUrlPlaceholder(strings, colors) },
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = colors.accent,
            focusedBorderColor = colors.accent,
            unfocusedBorderColor = colors.outline,
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
        ),
    )
    // The spacer separates the text field from the presets label below it.
    Spacer(Modifier.height(6.dp))
    Text(strings.presetsLabel, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = colors.textSecondary)
    // Each pair maps a display name to a URL; the first entry equals the initial url, so it starts
    // out selected.
    val presets = listOf(
        "Google 204" to "https://www.gstatic.com/generate_204",
        "Cloudflare" to "https://cp.cloudflare.com",
        "Apple" to "https://captive.apple.com",
    )
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Selection is plain string equality, so editing the field away from a preset, for example
        // adding a trailing slash, leaves no row selected.
        presets.forEach { (name, presetUrl) ->
            val isSelected = url == presetUrl
            // Clip comes before background so the selection tint takes the rounded shape, and
            // clickable comes before padding so the padded area is tappable too.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isSelected) colors.accent.copy(alpha = 0.08f) else Color.Transparent)
                    .clickable { url = presetUrl; settings.setPingUrl(presetUrl) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The selected row is marked by the accent text color together with the check mark
                // beside it.
                Text(name, fontSize = 13.sp, color = if (isSelected) colors.accent else colors.textPrimary)
                // The check mark appears only on the selected row and has a null content
                // description.
                if (isSelected) Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.accent)
            }
        }
    }
}
