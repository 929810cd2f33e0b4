/*
 * Lays out a subscription settings dialog: a fixed header with an icon and the subscription's
 * name, then a scrolling body with a name field, an auto-update switch with six interval chips,
 * optional channel and help links, and Cancel and Save buttons. The caller owns the three
 * MutableState holders the sheet is built with, and every widget both reads its state during
 * composition and writes it back through a private setter. Content therefore has to run inside a
 * composition to reflect edits. Save folds those states into a copy of the subscription for
 * onSave, and the link rows hand their URL to java.awt.Desktop to open in a browser.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.net.URI
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.ui.notice.AppText
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Edits go straight into the caller's MutableState objects. Nothing reaches onSave until Save is
 * pressed, and Cancel only calls onDismiss, leaving the states holding whatever was typed or
 * chosen.
 */
class SubscriptionSettingsSheet(
    private val palette: AppColors,
    private val strings: AppStrings,
    private val subscription: Subscription,
    private val textState: MutableState<String>,
    private val toggleState: MutableState<Boolean>,
    private val intervalState: MutableState<Interval>,
    private val onDismiss: () -> Unit,
    private val onSave: (Subscription) -> Unit
) {
    /**
     * Reads textState, toggleState and intervalState while composing, so any write to them, from
     * here or from the caller, recomposes the affected parts of this body.
     */
    @Composable
    fun Content() {
        // Outer column so the header and the scrollable body stack. Its ColumnScope is what allows
        // the weight modifier on the body below.
        Column(modifier = Modifier.padding(0.dp)) {
            // The header sits outside the scrolling column, so it is measured first and keeps its
            // full height. The body below only gets whatever space remains.
            Column(modifier = Modifier.fillMaxWidth().background(palette.surface).padding(vertical = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // A 48dp circle filled with a diagonal gradient from primary to secondary, with
                // the settings icon centred on it.
                Box(modifier = Modifier.size(48.dp).background(Brush.linearGradient(listOf(palette.primary, palette.secondary)), CircleShape), contentAlignment = Alignment.Center) {
                    Icon(imageVector = Icons.Default.Settings, contentDescription = null, modifier = Modifier.size(24.dp), tint = palette.onPrimary)
                }
                Spacer(modifier = Modifier.height(10.dp))
                // A small muted caption above the name.
                Text(text = strings.subscriptionSettingsTitle, fontSize = 12.sp, color = palette.textMuted)
                // Shows subscription.displayName from the constructor, not textState, so typing in
                // the name field leaves the header unchanged until the caller reopens the sheet
                // with a saved subscription.
                AppText.styled(subscription.displayName, palette.textPrimary, 16.sp, Modifier.padding(horizontal = 20.dp), FontWeight.Bold, 1, TextOverflow.Ellipsis)
            }
            // weight(1f, false) lets this body shrink to the space left under the fixed header
            // without being stretched to fill it. When the window is too short, only this part
            // scrolls, and the header and its icon stay in view.
            Column(modifier = Modifier.weight(1f, false).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                // Name card. Clip comes before background so the surface colour takes the 12dp
                // rounded shape, and the padding inside it insets the label and field by 14dp.
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.surface).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(imageVector = Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(14.dp), tint = palette.textSecondary)
                        Text(text = strings.subscriptionNameLabel, fontSize = 12.sp, color = palette.textSecondary, fontWeight = FontWeight.SemiBold)
                    }
                    // The field shows textState and writes each change straight back, so the
                    // caller's state always holds the current text. singleLine keeps the name on
                    // one line.
                    OutlinedTextField(
                        value = textState.value,
                        onValueChange = { updateText(textState, it) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        textStyle = TextStyle(color = palette.textPrimary, fontSize = 14.sp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = palette.inputBackground,
                            unfocusedContainerColor = palette.inputBackground,
                            cursorColor = palette.primary,
                            focusedBorderColor = palette.primary.copy(alpha = 0.5f),
                            unfocusedBorderColor = palette.border
                        ),
                        shape = RoundedCornerShape(10.dp)
                    )
                }
                // Auto-update card, built the same way as the name card but with 10dp between its
                // rows.
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.surface).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(imageVector = Icons.Default.Schedule, contentDescription = null, modifier = Modifier.size(14.dp), tint = palette.textSecondary)
                        Text(text = strings.autoUpdateLabel, fontSize = 12.sp, color = palette.textSecondary, fontWeight = FontWeight.SemiBold)
                    }
                    // SpaceBetween pushes the title column to the start and the switch to the end
                    // of the row.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column {
                            Text(text = strings.autoUpdateTitle, fontSize = 14.sp, color = palette.textPrimary, fontWeight = FontWeight.Medium)
                            Text(text = strings.autoUpdateDescription, fontSize = 11.sp, color = palette.textMuted)
                        }
                        // Flipping the switch writes toggleState, and that write is what makes the
                        // interval rows below appear or disappear on the next recomposition.
                        Switch(
                            checked = toggleState.value,
                            onCheckedChange = { updateToggle(toggleState, it) },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = palette.primary,
                                uncheckedThumbColor = palette.textMuted,
                                uncheckedTrackColor = palette.border
                            )
                        )
                    }
                    // The interval chips are composed only while the toggle is on. Turning it off
                    // does not reset intervalState, so switching it back on shows the earlier
                    // choice again.
                    if (toggleState.value) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // First row holds the three shorter intervals. weight(1f) on each chip
                            // splits the row into equal thirds. A chip counts as selected only
                            // when it equals intervalState exactly, so an interval outside these
                            // six lists highlights no chip.
                            listOf(Interval.INTERVAL_30_MIN, Interval.INTERVAL_1_HOUR, Interval.INTERVAL_2_HOURS).forEach { interval ->
                                val selected = intervalState.value == interval
                                // Clip is applied before background and clickable so both the fill
                                // and the press feedback follow the 8dp rounded corners. Clickable
                                // comes before padding so the padded area also takes taps. Tapping
                                // the chip that is already selected writes the same value again.
                                Box(
                                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                                        .background(if (selected) palette.primary else palette.textPrimary.copy(alpha = 0.06f))
                                        .clickable { selectShortInterval(intervalState, interval) }
                                        .padding(vertical = 10.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The label switches to onPrimary on a selected chip so it
                                    // stays readable on the primary fill.
                                    Text(text = interval.label, fontSize = 12.sp, color = if (selected) palette.onPrimary else palette.textPrimary, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Second row holds the three longer intervals, laid out and selected
                            // the same way as the first row.
                            listOf(Interval.INTERVAL_6_HOURS, Interval.INTERVAL_12_HOURS, Interval.INTERVAL_24_HOURS).forEach { interval ->
                                val selected = intervalState.value == interval
                                // A long-interval chip, built like the short ones but writing
                                // through selectLongInterval.
                                Box(
                                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                                        .background(if (selected) palette.primary else palette.textPrimary.copy(alpha = 0.06f))
                                        .clickable { selectLongInterval(intervalState, interval) }
                                        .padding(vertical = 10.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(text = interval.label, fontSize = 12.sp, color = if (selected) palette.onPrimary else palette.textPrimary, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }
                }
                // Links section is shown only when at least one link is present
                if (!subscription.premiumConfig?.settings?.channelUrl.isNullOrBlank() || !subscription.supportURL.isNullOrBlank()) {
                    // The card has no inner padding of its own. Each SubscriptionLinkRow adds 14dp
                    // horizontal and 12dp vertical padding, which lines the rows up with the 14dp
                    // start of the label row above.
                    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.surface)) {
                        Row(modifier = Modifier.padding(start = 14.dp, top = 14.dp, bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(imageVector = Icons.Default.Link, contentDescription = null, modifier = Modifier.size(14.dp), tint = palette.textSecondary)
                            Text(text = strings.linksLabel, fontSize = 12.sp, color = palette.textSecondary, fontWeight = FontWeight.SemiBold)
                        }
                        // The channel row appears whenever channelUrl is non-null, and tapping it
                        // passes that URL to openChannelLink.
                        subscription.premiumConfig?.settings?.channelUrl?.let { url ->
                            SubscriptionLinkRow(Icons.Default.Language, "Channel / Bot", palette.secondary) { openChannelLink(url) }
                        }
                        // The help row appears whenever supportURL is non-null and always comes
                        // after the channel row.
                        subscription.supportURL?.let { url ->
                            if (subscription.premiumConfig?.settings?.channelUrl != null) {
                                // The divider appears only when a channel row sits above. Its 52dp
                                // start inset is the row's 14dp padding, plus the 26dp badge, plus
                                // the 12dp spacer, so the line starts under the link text rather
                                // than under the badge.
                                HorizontalDivider(modifier = Modifier.padding(start = 52.dp), color = palette.border)
                            }
                            SubscriptionLinkRow(Icons.AutoMirrored.Filled.HelpOutline, strings.helpLinkText, palette.primary) { openHelpLink(url) }
                        }
                    }
                }
                // Added to the body's 14dp spacing, this gives an 18dp gap above the buttons.
                Spacer(modifier = Modifier.height(4.dp))
                // Both buttons take weight(1f), so they split the row into equal halves whatever
                // their label lengths.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Cancel only calls onDismiss. The outlined border is copied from the default
                    // so that only its brush changes to the palette's border colour.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = palette.textSecondary),
                        border = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(brush = SolidColor(palette.border))
                    ) { Text(strings.cancel) }
                    // Save passes the constructor's own fields on to save, which reads the states
                    // at the moment of the click.
                    Button(
                        onClick = { save(subscription, onSave, textState, toggleState, intervalState) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = palette.primary, contentColor = palette.onPrimary)
                    ) { Text(strings.save) }
                }
            }
        }
    }

    /**
     * Reads the three states at click time and hands one copied Subscription to onSave. Fields
     * other than customName and updateInterval keep the values of the subscription this
     * screen was opened with.
     */
    private fun save(subscription: Subscription, onSave: (Subscription) -> Unit, textState: MutableState<String>, toggleState: MutableState<Boolean>, intervalState: MutableState<Interval>) {
        // Example: with profileName "Main" and displayName "Main", typing "Home" stores "Home" as
        // customName. Typing "Main", or only spaces, keeps the old customName, even when that is
        // null.
        val displayName = textState.value
        // A name is stored only when it differs from the names the subscription already has;
        // otherwise the user's earlier name stays. A refresh does not overwrite it.
        val profileName = if (displayName.isNotBlank() && displayName != subscription.profileName && displayName != subscription.displayName) { displayName } else { subscription.customName }
        // With the switch off, updateInterval becomes null. With it on, it becomes the millis of
        // the chip shown as selected, which is the initial intervalState if no chip was touched.
        onSave(subscription.copy(
            customName = profileName,
            updateInterval = if (toggleState.value) { intervalState.value.millis } else { null }
        ))
    }

    /**
     * Each of these four setters is a plain write. The short and long variants do the same thing
     * and differ only in which chip row calls them.
     */
    private fun updateText(state: MutableState<String>, value: String) { state.value = value }
    private fun updateToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    private fun selectShortInterval(state: MutableState<Interval>, value: Interval) { state.value = value }
    private fun selectLongInterval(state: MutableState<Interval>, value: Interval) { state.value = value }
    /**
     * Desktop.getDesktop() throws on platforms without desktop support, and URI(url) throws on a
     * malformed string. Every such exception is swallowed, so a failed open leaves the dialog as
     * it was and shows no message.
     */
    private fun openChannelLink(url: String) { try { Desktop.getDesktop().browse(URI(url)) } catch (_: Exception) { } }
    /**
     * Behaves like openChannelLink, but for the support URL, swallowing any exception in the same
     * way.
     */
    private fun openHelpLink(url: String) { try { Desktop.getDesktop().browse(URI(url)) } catch (_: Exception) { } }

}
