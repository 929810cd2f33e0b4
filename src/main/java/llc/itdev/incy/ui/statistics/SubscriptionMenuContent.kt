package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import llc.itdev.incy.presentation.strings.AddContentStrings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Body of a subscription's dropdown menu: an edit item, a divider, then a delete item. Both items
 * close the menu before running their action.
 */
internal class SubscriptionMenuContent(
    private val editAction: Function0<Unit>,
    private val deleteAction: Function0<Unit>,
    private val strings: AddContentStrings,
    private val expandedState: androidx.compose.runtime.MutableState<Boolean>,
    private val colors: AppColors,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        // The first tracked input is the column scope. The low bit still forces a run.
        if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    554782400,
                    changed,
                    -1,
                    "llc.itdev.incy.presentation.ui.screens.SubscriptionCardHeader.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServersScreen.kt:834)"
                )
            }
            val titleText = rememberComposableLambda(
                1164311792,
                true,
                MenuTitleText(strings),
                composer,
                54
            )
            // The edit click handler is rebuilt only on first composition or when `editAction`
            // changes. `expandedState` is captured as it was when the handler was built.
            val argC = composer.changed(editAction)
            val argRememberedObject = editAction
            val argObj2 = expandedState
            var it = composer.rememberedValue()
            // `Composer.Empty` means no value has been stored yet in this slot.
            if (argC || it == Composer.Empty) {
                it = {
                    closeMenuAndEdit(
                        argRememberedObject,
                        argObj2
                    )
                }
                composer.updateRememberedValue(it)
            }
            // Uses the remembered handler so recomposition does not hand the item a new lambda
            // each time.
            DropdownMenuItem(
                titleText,
                it as Function0<Unit>,
                null,
                ServersScreenComposables.menuItemIcon(),
                null,
                false,
                null,
                null,
                null,
                composer,
                3078,
                500
            )
            // All divider settings are left at their defaults.
            HorizontalDivider(
                null,
                0.0f,
                Color.Unspecified,
                composer,
                0,
                7
            )
            val deleteText = rememberComposableLambda(
                -1988950823,
                true,
                MenuSubtitleText(strings, colors),
                composer,
                54
            )
            // The same caching applies to the delete handler, keyed only on `deleteAction`.
            val argC2 = composer.changed(deleteAction)
            val argRememberedObject2 = deleteAction
            val argObj4 = expandedState
            var it2 = composer.rememberedValue()
            if (argC2 || it2 == Composer.Empty) {
                it2 = {
                    closeMenuAndDelete(
                        argRememberedObject2,
                        argObj4
                    )
                }
                composer.updateRememberedValue(it2)
            }
            DropdownMenuItem(
                deleteText,
                it2 as Function0<Unit>,
                null,
                rememberComposableLambda(
                    1518754998,
                    true,
                    MenuDeleteIcon(colors),
                    composer,
                    54
                ) as Function2<Composer, Int, Unit>,
                null,
                false,
                null,
                null,
                null,
                composer,
                3078,
                500
            )
            if (isTraceInProgress()) {
            }
        } else {
            // When skipped, the menu keeps its previous items.
            composer.skipToGroupEnd()
        }
    }

    /**
     * The menu is set to collapsed before the action runs. The menu is therefore already closed
     * while the action executes, and stays closed even if the action throws.
     */
    private fun closeMenuAndEdit(
        action: Function0<Unit>,
        expanded: androidx.compose.runtime.MutableState<Boolean>,
    ): Unit {
        setMenuExpanded(expanded, false)
        action()
        return Unit
    }

    /**
     * Same order as edit: collapse first, then run the delete action.
     */
    private fun closeMenuAndDelete(
        action: Function0<Unit>,
        expanded: androidx.compose.runtime.MutableState<Boolean>,
    ): Unit {
        setMenuExpanded(expanded, false)
        action()
        return Unit
    }
}
