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
 * Despite the name, this shows the cancel label, in the secondary text colour, for a button slot
 * in the reorder dialog.
 */
internal class ReorderDialogTitleText(
    private val labels: AddContentStrings,
    private val colors: AppColors,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // The first tracked input is the row scope. The low bit forces a run.
        if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -799876618,
                    changed,
                    -1,
                    "llc.itdev.incy.presentation.ui.screens.SubscriptionReorderDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServersScreen.kt:1936)"
                )
            }
            // The secondary colour keeps cancel visually quieter than the confirm label beside it.
            Text(
                labels.cancelLabel(),
                null,
                colors.secondaryTextColor(),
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
            // When skipped, the previous label stays.
            composer.skipToGroupEnd()
        }
    }
}
