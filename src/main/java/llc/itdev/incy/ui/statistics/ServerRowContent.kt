/*
 * Draws the header row of a lazy list, with a title and a count subtitle on the left and up to
 * three square buttons on the right. The class is a composable function with a LazyItemScope
 * receiver, so an instance can be passed directly as an item's content. Its values arrive through
 * State holders, and reading them inside invoke makes the row recompose when the server list, the
 * subscription list or the testing flag changes. Taps go outward: to the view model, to the onAdd
 * callback, or into the shared reorderOpen flag.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.ServersViewModel

class ServerRowContent(
    private val strings: AppStrings,
    private val colors: AppColors,
    private val servers: State<List<VLESSConfig>>,
    private val subscriptions: State<List<Subscription>>,
    private val viewModel: ServersViewModel,
    private val onAdd: () -> Unit,
    private val isTesting: State<Boolean>,
    private val reorderOpen: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope): Unit {
        // SpaceBetween pushes the text column to the left edge and the button group to the right
        // edge, with the free width between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(strings.serversTitle(), color = colors.titleColor(), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // The subtitle receives both list sizes as numbers, so five servers and two
                // subscriptions produce strings.subtitle(5, 2).
                Text(strings.subtitle(servers.value.size, subscriptions.value.size), color = colors.subtitleColor(), fontSize = 12.sp)
            }
            // Buttons align to the top, so the 36dp boxes line up even though the two-line text
            // column on the left may be taller.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Test latency button, disabled while a test is running
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (isTesting.value) colors.accentColor().copy(alpha = 0.2f) else colors.mutedColor().copy(alpha = 0.6f))
                        .clickable(enabled = !isTesting.value) { viewModel.pingAllConfigs() },
                    contentAlignment = Alignment.Center
                ) {
                    // The 14dp spinner takes the icon's place inside the same 36dp box, so the
                    // button does not change size while isTesting is true.
                    if (isTesting.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = colors.accentColor(),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(Icons.Default.Speed, contentDescription = "Test latency", modifier = Modifier.size(16.dp), tint = colors.subtitleColor())
                    }
                }
                // With 0 or 1 subscriptions there is nothing to reorder, so this button appears
                // only when there are 2 or more.
                if (subscriptions.value.size > 1) {
                    // This class only sets reorderOpen to true and never resets it, so whichever
                    // code reads the flag must also clear it.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(colors.mutedColor().copy(alpha = 0.6f))
                            .clickable { reorderOpen.value = true },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.SwapVert, contentDescription = "Reorder", modifier = Modifier.size(16.dp), tint = colors.subtitleColor())
                    }
                }
                // The add button is always enabled and always shown, and its accent background
                // marks it as the main action.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.accentColor().copy(alpha = 0.2f))
                        .clickable { onAdd() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Add", modifier = Modifier.size(16.dp), tint = colors.accentColor())
                }
            }
        }
    }
}
