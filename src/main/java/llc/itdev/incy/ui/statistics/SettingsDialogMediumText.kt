package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import kotlin.Unit
import kotlin.jvm.functions.Function3
import llc.itdev.incy.presentation.strings.AddContentStrings

/**
 * Cancel label for the subscription settings dialog, set in medium weight.
 */
internal class SettingsDialogMediumText(
    private val labels: AddContentStrings,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // The first tracked input is the row scope. The low bit forces a run.
        if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1906157331,
                    changed,
                    -1,
                    "llc.itdev.incy.presentation.ui.screens.SubscriptionSettingsDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServersScreen.kt:1644)"
                )
            }
            // Only the text and `FontWeight.Medium` are set. The colour is unspecified, so it is
            // inherited from the enclosing button's content colour.
            Text(
                labels.cancelLabel(),
                null,
                Color.Unspecified,
                null,
                TextUnit.Unspecified,
                null,
                FontWeight.Medium,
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
                1572864,
                0,
                262078
            )
            if (isTraceInProgress()) {
            }
        } else {
            // When skipped, the previous label stays.
            composer.skipToGroupEnd()
        }
    }
}
