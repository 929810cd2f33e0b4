/*
 * Adds 20 dp of vertical space as a lazy list item, taller than the 8 dp home spacers in the
 * neighbouring files.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun HomeBottomSpacer(scope: LazyItemScope) { Spacer(Modifier.height(20.dp)) }
