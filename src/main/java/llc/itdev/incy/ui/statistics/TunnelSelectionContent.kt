/*
 * Renders a DNS server picker inside a column: a row per preset option, a custom-entry row, and,
 * while the editor is open, a text field with an apply button. Each preset row styles itself by
 * comparing its value with the current selection. Tapping a preset passes its value to
 * setDnsServers and closes the editor. The custom row toggles a caller-owned expanded flag and may
 * seed the caller-owned edit text; both are read and written only through the TunnelSettingsBody
 * helpers. Apply saves the trimmed text only when it is not blank.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.AppSettings

/**
 * Each option pair is destructured as (value, label): the value is what gets saved and compared,
 * and the label is the display name shown above it.
 */
internal class TunnelSelectionContent (
    private val options: List<Pair<String, String>>, 
    private val palette: AppColors, 
    private val selectedValue: State<String>, 
    private val viewModel: AppSettings, 
    private val expanded: MutableState<Boolean>, 
    private val customText: MutableState<String>, 
    private val strings: AppStrings
) {
    /**
     * Reads the State on every access, so composing Content subscribes to the selection and
     * re-renders the highlight whenever the caller's state changes.
     */
    private val currentValue: String
        get() = selectedValue.value

    /**
     * The ColumnScope receiver means this can only be called from inside a Column's content
     * lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        Column (verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Preset matching is exact string equality, so two options with the same value would
            // both render as selected.
            options.forEach { (value, label) ->
                val selected = currentValue == value
                Row (
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .background(
                            if (selected) palette.accent().copy(alpha = 0.12f)
                            else palette.cardBackground()
                        )
                        .border(
                            width  = 1.dp,
                            color  = if (selected) palette.accent().copy(alpha = 0.4f)
                            else palette.border(),
                            shape  = RoundedCornerShape(8.dp)
                        ).clickable {
                            // Saving and collapsing together means that picking a preset also
                            // closes an open custom editor.
                            viewModel.setDnsServers(value)
                            TunnelSettingsBody.writeFlag(expanded, false)
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment     = Alignment.CenterVertically
                ) {
                    // Weight 1f gives the text column all leftover width, which keeps the check
                    // icon pinned to the right edge.
                    Column (Modifier.weight(1f)) {
                        Text(
                            text      = label,
                            color     = if (selected) palette.accent() else palette.titleText(),
                            fontSize  = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Text(
                            text     = value,
                            color    = palette.secondaryText(),
                            fontSize = 10.sp
                        )
                    }
                    // The check mark appears only on the row whose value equals the current
                    // selection; when the selection is a custom value, no preset row shows one.
                    if (selected) {
                        Icon(
                            imageVector        = Icons.Default.Check,
                            contentDescription = null,
                            modifier           = Modifier.size(16.dp),
                            tint               = palette.accent()
                        )
                    }
                }
            }
            // Custom value entry: highlighted when the current value matches no option or the editor is open
            val isCustom = options.none { (v, _) -> currentValue == v }
            // The same highlight condition is evaluated for the fill, the border and the title, so
            // these three always agree.
            Row (
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(
                        if (isCustom || TunnelSettingsBody.readFlag(expanded)) palette.accent().copy(alpha = 0.12f)
                        else palette.cardBackground()
                    )
                    .border(
                        width  = 1.dp,
                        color  = if (isCustom || TunnelSettingsBody.readFlag(expanded)) palette.accent().copy(alpha = 0.4f)
                        else palette.border(),
                        shape  = RoundedCornerShape(8.dp)
                    ).clickable {
                        TunnelSettingsBody.writeFlag(expanded, !TunnelSettingsBody.readFlag(expanded))
                        if (isCustom) TunnelSettingsBody.writeText(customText, currentValue)
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text      = strings.customLabel(),
                        color     = if (isCustom || TunnelSettingsBody.readFlag(expanded)) palette.accent() else palette.titleText(),
                        fontSize  = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // The subtitle shows the saved custom value when there is one; otherwise it
                    // shows the hint string.
                    Text(
                        text     = if (isCustom) currentValue else strings.customHint(),
                        color    = palette.secondaryText(),
                        fontSize = 10.sp
                    )
                }
                Icon(
                    imageVector        = Icons.Default.Edit,
                    contentDescription = null,
                    modifier           = Modifier.size(16.dp),
                    tint               = palette.secondaryText()
                )
            }
            // The editor row is composed only while the flag is true, so collapsing removes the
            // field and its focus from the layout.
            if (TunnelSettingsBody.readFlag(expanded)) {
                Row (
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment     = Alignment.CenterVertically
                ) {
                    // Every keystroke is written straight into customText, and the field reads it
                    // back from there. Nothing is saved until Apply is pressed.
                    OutlinedTextField(
                        value         = TunnelSettingsBody.readText(customText),
                        onValueChange = { TunnelSettingsBody.writeText(customText, 
                            it) },
                        placeholder   = { DnsServersTextContent(palette).Content() },
                        singleLine    = true,
                        modifier      = Modifier.weight(1f).height(40.dp),
                        shape         = RoundedCornerShape(8.dp),
                        textStyle     = TextStyle(
                            color    = palette.inputText(),
                            fontSize = 12.sp
                        ),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor   = palette.accent(),
                            unfocusedBorderColor = palette.border(),
                            cursorColor          = palette.accent()
                        )
                    )
                    Box(
                        modifier = Modifier.height(40.dp).clip(RoundedCornerShape(8.dp))
                            .background(palette.accent())
                            .clickable {
                            if (TunnelSettingsBody.readText(customText).isNotBlank()) {
                                viewModel.setDnsServers(TunnelSettingsBody.readText(customText).trim())
                                TunnelSettingsBody.writeFlag(expanded, false)
                            }
                        }
                        .padding(horizontal = 14.dp),
                        contentAlignment  = Alignment.Center
                    ) {
                        // The label is always white, whatever the palette, because it sits on the
                        // solid accent fill.
                        Text(
                            text      = strings.applyLabel(),
                            color     = Color.White,
                            fontSize  = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
