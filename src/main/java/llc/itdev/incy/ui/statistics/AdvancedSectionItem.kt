/*
 * Lists every DomainStrategy entry as a selectable card inside an "Advanced" settings section and
 * writes the chosen entry into the shared strategy state. Each card reads that state to pick its
 * fill, border width and label weight. A write from any card therefore recomposes them all,
 * leaving one highlighted.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.domain.model.DomainStrategy

@Composable
internal fun LazyItemScope.AdvancedSectionItem(
    palette: AppColors,
    strategyState: MutableState<DomainStrategy>
) {
    SettingsSection("Advanced") {
        Text(
            text = "Domain strategy",
            color = palette.textSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Because the cards come from the enum's entries, a new constant gets a card
            // automatically, but the two exhaustive when expressions below must also get labels
            // for it before the code compiles.
            DomainStrategy.entries.forEach { strategy ->
                val selected = strategyState.value == strategy
                // Clip comes before background so the fill follows the 10dp corners, and the
                // border reuses that shape to match. Padding is applied after clickable, so taps
                // in the padded margin also select the card.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (selected) palette.primary.copy(alpha = 0.15f) else palette.surface
                        )
                        .border(
                            width = if (selected) 1.5.dp else 1.dp,
                            color = if (selected) palette.primary else palette.border,
                            shape = RoundedCornerShape(10.dp)
                        )
                        .clickable { strategyState.value = strategy }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The button writes the same value as the row's click handler, so tapping the
                    // button or anywhere on the card selects this strategy. Re-selecting the
                    // current one just writes the same value again.
                    RadioButton(
                        selected = selected,
                        onClick = { strategyState.value = strategy },
                        colors = RadioButtonDefaults.colors(selectedColor = palette.primary)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        // The semibold weight repeats the selection cue of the background and
                        // border in the title text.
                        Text(
                            text = when (strategy) {
                                DomainStrategy.AS_IS -> "Как есть"
                                DomainStrategy.IP_IF_NON_MATCH -> "IP если не совпадает"
                                DomainStrategy.IP_ON_DEMAND -> "Всегда IP"
                            },
                            color = palette.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                        )
                        // These strings are display text only, and the state keeps the enum value
                        // itself.
                        Text(
                            text = when (strategy) {
                                DomainStrategy.AS_IS -> "Don't resolve domains to IP"
                                DomainStrategy.IP_IF_NON_MATCH -> "Resolve if rules don't match"
                                DomainStrategy.IP_ON_DEMAND -> "Always resolve domains to IP"
                            },
                            color = palette.textSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}
