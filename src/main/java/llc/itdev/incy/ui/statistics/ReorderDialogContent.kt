/*
 * Frames the reorder dialog body in a rounded, bordered surface capped at 420dp wide. Every
 * constructor value is handed unchanged to ReorderDialogBody, which is built and invoked inside
 * the surface on each composition. This class adds only the frame.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class ReorderDialogContent(
    private val colors: AppColors,
    private val enabled: Boolean,
    private val strings: AppStrings,
    private val subscriptions: SnapshotStateList<Subscription>,
    private val reordered: SnapshotStateList<Subscription>,
    private val onDismiss: () -> Unit,
    private val onConfirm: (List<String>) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both elevations are zero, so only the 1dp border sets the dialog apart from what is
        // behind it. `widthIn` sets a maximum width and no minimum.
        Surface(
            Modifier.widthIn(max = 420.dp),
            shape = RoundedCornerShape(20.dp),
            color = colors.surfaceColor(),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(
                1.dp,
                colors.borderColor()
            ),
        ) {
            // The arguments are positional, so their order must match ReorderDialogBody's
            // constructor. Both lists pass through as the same SnapshotStateList objects.
            ReorderDialogBody(
                colors,
                enabled,
                strings,
                subscriptions,
                reordered,
                onDismiss,
                onConfirm
            )()
        }
    }
}
