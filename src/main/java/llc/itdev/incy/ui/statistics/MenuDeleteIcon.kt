package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Unit
import kotlin.jvm.functions.Function2
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Leading icon of the delete menu item, tinted to match the delete label.
 */
internal class MenuDeleteIcon(
    private val colors: AppColors,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Re-runs only when an input may have changed or the low bit forces it.
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1518754998,
                    changed,
                    -1,
                    "llc.itdev.incy.presentation.ui.screens.SubscriptionCardHeader.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServersScreen.kt:843)"
                )
            }
            // A null content description leaves the icon to accessibility services as decorative.
            // The 18dp size keeps it small next to the label.
            Icon(
                Icons.Default.Delete,
                null,
                Modifier.size(18.dp),
                colors.errorColor(),
                composer,
                432,
                0
            )
            if (isTraceInProgress()) {
            }
        } else {
            // When skipped, the previous icon stays.
            composer.skipToGroupEnd()
        }
    }
}
