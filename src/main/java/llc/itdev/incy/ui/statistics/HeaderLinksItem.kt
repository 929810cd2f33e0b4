/*
 * Draws the statistics header row as a lazy-list item. The brand title and version sit on the
 * left. For premium users only, up to three outlined icon buttons sit on the right and open
 * external links in the system browser. Premium status and the subscription come from Compose
 * State holders passed in at construction, so reading their values while composing makes the row
 * recompose when they change. Each button click passes its URL to the companion's openUrl helper.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.net.URI
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.presentation.theme.AppFonts
import llc.itdev.incy.domain.model.Subscription

internal class HeaderLinksItem(
    private val theme: AppColors,
    private val isPremium: State<Boolean>,
    private val subscriptionState: State<Subscription?>,
    private val labels: AppStrings,
) {
    /**
     * Being an extension on LazyItemScope, it can only be invoked from inside a lazy list item
     * block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "INCY",
                    color = theme.titleColor(),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = AppFonts.brand(),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "v2.0.8",
                    color = theme.mutedColor(),
                    fontSize = 11.sp,
                )
            }
            // The weighted spacer takes all leftover width, pushing the link buttons to the row's
            // end while the title stays at the start.
            Spacer(Modifier.weight(1f))
            if (isPremium.value) {
                val accent = Color(0xFFD9B34E)
                // A null subscription, premiumConfig or settings gives a null config, so no links
                // are built and nothing is drawn on the right.
                val config = subscriptionState.value?.premiumConfig?.settings
                // Links keep the fixed order bot, channel, support, and a null or empty URL is
                // skipped. For example, a config with only supportUrl set yields a single button.
                // The bot label is a fixed string, while the other two are localized.
                val links = buildList {
                    config?.botUrl?.takeIf { it.isNotEmpty() }?.let {
                        add(Triple(Icons.AutoMirrored.Filled.Send, "Bot", it))
                    }
                    config?.channelUrl?.takeIf { it.isNotEmpty() }?.let {
                        add(Triple(Icons.Default.Campaign, labels.channelLabel(), it))
                    }
                    config?.supportUrl?.takeIf { it.isNotEmpty() }?.let {
                        add(Triple(Icons.AutoMirrored.Filled.HelpOutline, labels.supportLabel(), it))
                    }
                }.take(3)
                // Skips the inner Row entirely when no link qualifies.
                if (links.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each Triple splits into the icon, a label used as the icon's content
                        // description, and the URL for the click handler.
                        links.forEach { (icon, label, url) ->
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .border(1.dp, accent, RoundedCornerShape(8.dp))
                                    .clickable { openUrl(url) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    imageVector = icon,
                                    contentDescription = label,
                                    modifier = Modifier.size(16.dp),
                                    tint = accent,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        // Opening the browser is best-effort; failures are ignored.
        private fun openUrl(url: String) {
            try {
                // Both the URI constructor on a malformed string and getDesktop or browse on a
                // platform without browse support throw, and the catch below absorbs either.
                Desktop.getDesktop().browse(URI(url))
            } catch (e: Exception) {
            }
        }
    }
}
