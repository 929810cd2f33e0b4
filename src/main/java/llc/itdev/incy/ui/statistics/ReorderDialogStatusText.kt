package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.TextUnit
import kotlin.Unit
import kotlin.jvm.functions.Function3
import llc.itdev.incy.presentation.strings.AddContentStrings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Shows the confirm label of the reorder dialog. Its colour reflects `enabled`, which is fixed for
 * each instance of this class.
 */
internal class ReorderDialogStatusText(
    private val labels: AddContentStrings,
    private val enabled: Boolean,
    private val colors: AppColors,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // The first tracked input is the row scope. The low bit forces a run.
        if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1894040617,
                    changed,
                    -1,
                    "llc.itdev.incy.presentation.ui.screens.SubscriptionReorderDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServersScreen.kt:1948)"
                )
            }
            // Accent colour when confirming is allowed, muted otherwise. This gives the only
            // visual cue here that confirm is unavailable.
            Text(
                labels.confirmLabel(),
                null,
                if (enabled) colors.accentColor() else colors.mutedColor(),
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
                262138
            )
            if (isTraceInProgress()) {
            }
        } else {
            // When skipped, the label keeps the colour it was last drawn with.
            composer.skipToGroupEnd()
        }
    }
}
