/*
 * Overwrites the shared process-list state with a fresh platform snapshot, so Compose readers
 * recompose.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.MutableState
import llc.itdev.incy.platform.RunningProcess
import llc.itdev.incy.platform.PlatformProcessLister

internal fun loadProcesses(allProcesses: MutableState<List<RunningProcess>>) {
    allProcesses.value = PlatformProcessLister.list()
}
