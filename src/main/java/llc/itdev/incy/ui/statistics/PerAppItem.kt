/*
 * Renders a settings row with two equal cards, keyed "bypass" and "proxy", and highlights the card
 * whose key equals the value that currentMode derives from the parent's selectedMode state.
 * Tapping a card sends its key through selectMode to AppSettings.setProxyMode. The highlight is
 * not set by the click: isSelected is recomputed from selectedMode on every recomposition, so the
 * cards change only when that state changes.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.AppSettings

/**
 * Пункт списка с выбором режима ("bypass" или "proxy"). @params строки, цвета, viewmodel и выбранный режим от родителя.
 */
class PerAppItem(
    private val strings: AppStrings,
    private val colors: AppColors,
    private val viewModel: AppSettings,
    private val selectedMode: State<String>,
) {
    /**
     * Строка настроек с двумя карточками режима; нажатие на карточку выбирает её режим.
     */
    @Composable
    fun LazyItemScope.invoke() {
        // Because this is a LazyItemScope extension, it can only be called from inside a lazy list
        // item block, where SettingsRow supplies the title and swap icon.
        SettingsRow(strings.modeTitle(), Icons.Default.SwapHoriz) {
            // Alignment.Top keeps the cards' top edges level if their descriptions wrap to
            // different heights.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each key is both the value passed to setProxyMode and the value compared with
                // the current mode. Below, any key other than "bypass" falls through to the lock
                // icon and the proxy description.
                listOf(
                    "bypass" to strings.bypassLabel(),
                    "proxy" to strings.proxyLabel()
                ).forEach { (key, label) ->
                    val isSelected = currentMode(selectedMode) == key
                    // Modifier order matters here. weight(1f) splits the row's width evenly after
                    // the 8dp gap. clip comes before background so the fill is rounded too.
                    // padding comes after clickable, so the whole card, including its padding, is
                    // the touch target.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (isSelected) colors.primary().copy(alpha = 0.15f) else colors.surfaceVariant())
                            .border(1.dp, if (isSelected) colors.primary() else colors.outline(), RoundedCornerShape(10.dp))
                            .clickable { selectMode(viewModel, key) }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Icon tint, label color and label weight all switch on the same
                            // isSelected flag, so every part of a card changes together.
                            Icon(
                                imageVector = if (key == "bypass") Icons.Default.Block else Icons.Default.Lock,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = if (isSelected) colors.primary() else colors.onSurfaceVariant()
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                label,
                                color = if (isSelected) colors.primary() else colors.onSurface(),
                                fontSize = 13.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                            )
                            // The description always uses onSurfaceVariant at 10sp, whichever card
                            // is selected, which keeps it secondary to the 13sp label.
                            Text(
                                text = if (key == "bypass") strings.bypassDescription() else strings.proxyDescription(),
                                color = colors.onSurfaceVariant(),
                                fontSize = 10.sp
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Передаёт выбранный режим во viewmodel.
     */
    private fun selectMode(vm: AppSettings, mode: String) {
        // This only forwards the key. It does not write selectedMode, so the highlighted card
        // moves only when the value read from that state changes.
        vm.setProxyMode(mode)
    }
}
