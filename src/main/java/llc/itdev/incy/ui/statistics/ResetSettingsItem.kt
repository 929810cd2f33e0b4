/*
 * Draws a full-width rounded button row for a lazy list and puts a confirmation dialog in front of
 * a settings reset. A remembered Boolean MutableState created in invoke is the only state: tapping
 * the row sets it to true, and recomposition then adds the AlertDialog. The confirm button calls
 * resetToDefaults on the injected AppSettings and then clears the flag, while the cancel button
 * and a dismiss request only clear it. Every change to the flag goes through setVisible. Because
 * the flag is remembered inside the item, it returns to false whenever the item leaves composition
 * and is composed again.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.AppSettings

/**
 * Composable item body for a lazy list: a tappable box that opens a confirmation dialog before
 * calling appSettings.resetToDefaults().
 */
internal class ResetSettingsItem(
    private val theme: AppColors,
    private val strings: AppStrings,
    private val appSettings: AppSettings,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // remember keeps the same MutableState across recompositions; without it, each
        // recomposition would start from a new false flag and the dialog would close as soon as it
        // opened.
        val dialogOpen = remember { mutableStateOf(false) }
        // clip comes before background so the fill follows the 12.dp corners, and clickable comes
        // before padding so the padded area also takes taps.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0x20FF4444))
                    .border(1.dp, Color(0x40FF4444), RoundedCornerShape(12.dp))
                    .clickable(onClick = { openDialog(dialogOpen) })
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = strings.resetSettingsTitle(),
                color = Color(0xFFFF4444),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // The dialog exists only while the flag is true. A dismiss request closes it without
        // calling appSettings.
        if (dialogOpen.value) {
            // Confirm leads to resetAndDismiss and the dismiss button to cancelAndDismiss; both
            // end by writing false through setVisible.
            AlertDialog(
                onDismissRequest = { closeDialog(dialogOpen) },
                confirmButton = {
                    TextButton(
                        onClick = { resetAndDismiss(appSettings, dialogOpen) },
                    ) {
                        RowLabel(strings)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { cancelAndDismiss(dialogOpen) }) {
                        Text(text = strings.cancelLabel(), color = theme.textSecondary())
                    }
                },
                title = { Text(text = strings.resetSettingsTitle(), color = theme.textColor()) },
                text = { Text(text = strings.resetSettingsWarning(), color = theme.textSecondary()) },
                containerColor = theme.surfaceVariant(),
            )
        }
    }

    /**
     * This is the single place where the flag is written; the helpers below differ only in the
     * value they pass.
     */
    private fun setVisible(state: MutableState<Boolean>, visible: Boolean) {
        state.value = visible
    }

    private fun openDialog(state: MutableState<Boolean>) {
        setVisible(state, true)
    }

    private fun closeDialog(state: MutableState<Boolean>) {
        setVisible(state, false)
    }

    private fun dismissDialog(state: MutableState<Boolean>) {
        setVisible(state, false)
    }

    /**
     * The reset runs before the flag is cleared, so if resetToDefaults throws, dismissDialog is
     * skipped and the dialog stays shown.
     */
    private fun resetAndDismiss(
        appSettings: AppSettings,
        state: MutableState<Boolean>,
    ) {
        appSettings.resetToDefaults()
        dismissDialog(state)
    }

    private fun cancelAndDismiss(state: MutableState<Boolean>) {
        dismissDialog(state)
    }
}
