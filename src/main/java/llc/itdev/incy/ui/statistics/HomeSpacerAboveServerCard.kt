/*
 * Emits a fixed 8 dp vertical gap; the LazyItemScope parameter means callers must invoke it from
 * inside a lazy list item.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun HomeSpacerAboveServerCard(scope: LazyItemScope) { Spacer(Modifier.height(8.dp)) }
