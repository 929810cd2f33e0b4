/*
 * Renders a lazy-list settings block for editing a routing source URL, choosing an update
 * interval, showing the last update time and clearing the URL. Both editable values sit in
 * caller-owned MutableState objects. They are read through the read helpers while composing and
 * changed only through the write helpers, so the caller sees each edit and the chips recompose.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class SourceSettingsItem(
    private val colors: AppColors,
    private val profile: RoutingProfile,
    private val sourceUrl: MutableState<String>,
    private val interval: MutableState<Long>,
    private val strings: AppStrings
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item.
     */
    @Composable
    fun LazyItemScope.Content() {
        settingsItem("Source URL") {
            sourceUrlField("Source URL", readSourceUrl(sourceUrl), { setSourceUrl(sourceUrl, it) }, placeholder = "https://example.com/routing.json")

            Spacer(Modifier.height(12.dp))

            Text("Update interval", color = colors.textSecondary(), fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))

            // Values are seconds matching their labels, e.g. 43200 = 12 × 3600 and 604800 = 7 ×
            // 86400.
            val intervals = listOf(
                43200L to "12 hours",
                86400L to "24 hours",
                259200L to "3 days",
                604800L to "7 days"
            )
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                intervals.forEach { (value, label) ->
                    val isSelected = readUpdateInterval(interval) == value
                    // Selected chips get accent fill and border, and others get surface fill and
                    // the plain border color. A click writes this chip's seconds value into the
                    // interval state.
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                            .background(if (isSelected) colors.accent() else colors.surface())
                            .border(
                                1.dp,
                                if (isSelected) colors.accent() else colors.border(),
                                androidx.compose.foundation.shape.RoundedCornerShape(8.dp)
                            )
                            .clickable { setUpdateInterval(value, interval) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        contentAlignment = androidx.compose.ui.Alignment.Center
                    ) {
                        // Selected text uses onAccent in bold for contrast against the accent
                        // fill.
                        Text(
                            label,
                            color = if (isSelected) colors.onAccent() else colors.textPrimary(),
                            fontSize = 12.sp,
                            fontWeight = if (isSelected) androidx.compose.ui.text.font.FontWeight.Bold else androidx.compose.ui.text.font.FontWeight.Normal
                        )
                    }
                }
            }

            // The line is hidden when lastUpdated returns null; otherwise java.util.Date reads the
            // value as milliseconds since the epoch.
            profile.lastUpdated?.let { updated ->
                Spacer(Modifier.height(12.dp))
                // The field order is fixed whatever the locale: day, month, four-digit year, then
                // a 24-hour time.
                val dateFormat = java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.getDefault())
                Text(
                    "Updated: ${dateFormat.format(java.util.Date(updated))}",
                    color = colors.textSecondary(), fontSize = 12.sp
                )
            }

            Spacer(Modifier.height(12.dp))

            // Clearing writes an empty string through the same writeSourceUrl path that typing
            // uses.
            TextButton(onClick = { clearSourceUrl(sourceUrl) }) {
                Text(strings.clearSourceLabel(), color = colors.actionText(), fontSize = 13.sp)
            }
        }
    }

    /**
     * This takes value before state, the reverse of writeUpdateInterval's argument order.
     */
    private fun setUpdateInterval(value: Long, state: MutableState<Long>) {
        writeUpdateInterval(state, value)
    }

    private fun setSourceUrl(state: MutableState<String>, value: String) {
        writeSourceUrl(state, value)
    }

    private fun clearSourceUrl(state: MutableState<String>) {
        writeSourceUrl(state, "")
    }
}
