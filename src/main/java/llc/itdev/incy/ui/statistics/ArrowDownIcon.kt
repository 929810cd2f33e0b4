/*
 * Draws the filled downward arrow at 12 dp with a null content description, so accessibility
 * services treat it as decorative.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Same 12 dp size as ArrowUpIcon, so the two arrows render at matching size.
 */
@Composable
internal fun ArrowDownIcon() { Icon(Icons.Default.ArrowDownward, null, Modifier.size(12.dp)) }
