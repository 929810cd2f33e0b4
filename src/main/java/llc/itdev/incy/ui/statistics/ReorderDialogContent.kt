package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.presentation.strings.AddContentStrings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Outer card of the subscription reorder dialog. It holds no logic of its own and passes every
 * field unchanged to `ReorderDialogBody`.
 */
internal class ReorderDialogContent(
    private val colors: AppColors,
    private val enabled: Boolean,
    private val strings: AddContentStrings,
    private val subscriptions: SnapshotStateList<Subscription>,
    private val reordered: SnapshotStateList<Subscription>,
    private val onDismiss: Function0<Unit>,
    private val onConfirm: Function1<List<String>, Unit>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Re-runs only when an input may have changed or the low bit forces it.
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    137144090,
                    changed,
                    -1,
                    "llc.itdev.incy.presentation.ui.screens.SubscriptionReorderDialog.<anonymous> (ServersScreen.kt:1746)"
                )
            }
            // Width is capped at 420dp, so wide screens get a fixed-size card while narrow ones
            // are not stretched past their width. Both elevations are zero, so the 1dp border in
            // `borderColor` alone separates the card from what lies behind it. The snapshot lists
            // are handed down as live objects, so the body sees edits to them.
            Surface(
                Modifier.widthIn(max = 420.dp),
                shape = RoundedCornerShape(20.dp),
                color = colors.surfaceColor(),
                Color.Unspecified,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = BorderStroke(
                    1.dp,
                    colors.borderColor()
                ),
                rememberComposableLambda(
                    -1572671521,
                    true,
                    ReorderDialogBody(
                        colors,
                        enabled,
                        strings,
                        subscriptions,
                        reordered,
                        onDismiss,
                        onConfirm
                    ),
                    composer,
                    54
                ) as Function2<Composer, Int, Unit>,
                composer,
                12582918,
                56
            )
            if (isTraceInProgress()) {
            }
        } else {
            // When skipped, the card drawn last time is reused.
            composer.skipToGroupEnd()
        }
    }
}
