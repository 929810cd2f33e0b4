/*
 * Frames the subscription settings sheet as a bordered card: a Surface at most 420 dp wide, with
 * 20 dp rounded corners and a 1 dp border colored from the palette. Every argument goes unchanged
 * to SubscriptionSettingsSheet. The text, toggle and interval states therefore stay owned by the
 * caller, and edits made in the sheet land in them directly.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class SubscriptionSettingsContent(
    private val palette: AppColors,
    private val strings: AppStrings,
    private val subscription: llc.itdev.incy.domain.model.Subscription,
    private val textState: MutableState<String>,
    private val toggleState: MutableState<Boolean>,
    private val intervalState: MutableState<Interval>,
    private val onDismiss: () -> Unit,
    private val onSave: (llc.itdev.incy.domain.model.Subscription) -> Unit
) {
    @Composable
    fun Content() {
        Surface(
            modifier = Modifier.widthIn(max = 420.dp),
            shape = RoundedCornerShape(20.dp),
            color = palette.surface(),
            border = BorderStroke(1.dp, palette.border())
        ) {
            SubscriptionSettingsSheet(
                palette, strings, subscription, textState, toggleState, intervalState, onDismiss, onSave).Content()
        }
    }
}
