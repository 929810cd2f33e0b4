package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.TextUnit
import kotlin.Unit
import kotlin.jvm.functions.Function2
import llc.itdev.incy.presentation.strings.AddContentStrings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Text slot of the delete menu item. It uses the error colour so the destructive choice stands
 * apart from edit.
 */
internal class MenuSubtitleText(
    private val labels: AddContentStrings,
    private val colors: AppColors,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Re-runs only when an input may have changed or the low bit forces it.
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1988950823,
                    changed,
                    -1,
                    "llc.itdev.incy.presentation.ui.screens.SubscriptionCardHeader.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServersScreen.kt:841)"
                )
            }
            // Unlike the edit label, the colour is passed explicitly here rather than inherited.
            Text(
                labels.deleteLabel(),
                null,
                colors.errorColor(),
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
            // When skipped, the previous output is reused.
            composer.skipToGroupEnd()
        }
    }
}
