package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import kotlin.Unit
import kotlin.jvm.functions.Function4
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ping.ServersViewModel
import llc.itdev.incy.ping.VpnViewModel

/**
 * Draws one server row inside a lazy indexed list. `index` must be below `configs.size` or the
 * lookup throws, while the last-row check is made against `itemList`, so both lists need the same
 * length for the last row to be marked.
 */
class ServerListItemContent(
    private val configs: List<VLESSConfig>,
    private val itemList: List<VLESSConfig>,
    private val style: VpnViewModel,
    private val callbacks: ServersViewModel,
    private val selectable: Boolean,
    private val selectedState: androidx.compose.runtime.State<String?>,
    private val pingState: androidx.compose.runtime.State<Map<String, Int>>,
    private val expandedState: androidx.compose.runtime.State<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(items: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var changed = changed
        // When the caller cannot tell whether `items` changed, ask the composer and record the
        // answer in `changed`, so the skip check below sees it.
        if (changed and 6 == 0) {
            changed = changed or if (composer.changed(items)) 4 else 2
        }
        // Same for `index`: 32 marks it as changed, 16 as unchanged.
        if (changed and 48 == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        // The body runs unless every tracked input is reported unchanged. The low bit of `changed`
        // forces it to run anyway.
        if (composer.shouldExecute(changed and 147 != 146, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            val config = configs[index]
            // Example: an `itemList` of 5 entries makes only index 4 the last row.
            val isLast = index == itemList.lastIndex
            // This must stay paired with `endReplaceGroup` below. Otherwise the composer's group
            // structure no longer matches across recompositions.
            composer.startReplaceGroup(1898089173)
            renderSubscriptionServerRowContainer(
                isLast,
                rememberComposableLambda(
                    -565016940,
                    true,
                    ServerItemRow(
                        config,
                        style,
                        callbacks,
                        selectable,
                        selectedState,
                        pingState,
                        expandedState
                    ),
                    composer,
                    54
                ),
                composer,
                48
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
            }
        } else {
            // Skipped items keep their previous output untouched.
            composer.skipToGroupEnd()
        }
    }
}
