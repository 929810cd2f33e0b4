package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import kotlin.Unit
import kotlin.jvm.functions.Function2
import llc.itdev.incy.presentation.strings.AddContentStrings

/**
 * Title slot of the edit menu item, showing the edit label.
 */
internal class MenuTitleText(
    private val labels: AddContentStrings,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Re-runs only when the composer cannot prove nothing changed, or when the low bit forces
        // it.
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1164311792,
                    changed,
                    -1,
                    "llc.itdev.incy.presentation.ui.screens.SubscriptionCardHeader.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServersScreen.kt:835)"
                )
            }
            // Only the text is supplied. The colour is left unspecified, so it comes from the
            // surrounding content colour, like the other style fields.
            Text(
                labels.editLabel(),
                null,
                Color.Unspecified,
                null,
                TextUnit.Unspecified,
                null,
                null,
                null,
                TextUnit.Unspecified,
                null,
                null,
                TextUnit.Unspecified,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                262142
            )
            if (isTraceInProgress()) {
            }
        } else {
            // When skipped, the text drawn last time is kept as is.
            composer.skipToGroupEnd()
        }
    }
}
