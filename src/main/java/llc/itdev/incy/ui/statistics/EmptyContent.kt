/*
 * Composable that emits no UI, for slots that must be filled yet stay blank.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.Composable

@Composable
internal fun EmptyContent() { }
