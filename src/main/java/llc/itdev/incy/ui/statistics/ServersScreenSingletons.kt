/*
 * Holds ready-made composable lambdas for a server statistics screen: spacer items for lazy-list
 * item slots, plus icon, label and empty slots. Each is a val on an object, so callers pass the
 * same lambda instance on every recomposition instead of building a new one at each call site.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ServersScreenSingletons {
    /**
     * Forwards ServersSpacers.bottomSpacer, so its height is set there rather than here.
     */
    val bottomSpacerItem: @Composable (LazyItemScope.() -> Unit) = ServersSpacers.bottomSpacer
    /**
     * Draws the same 6 dp gap as spacer6Item, but the two are separate lambda objects.
     */
    val spacer6ItemAlt: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(6.dp)) }
    val spacer6Item: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(6.dp)) }
    val spacer20Item: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(20.dp)) }
    /**
     * Draws a 32 dp square with 8 dp rounded corners, filled with the gold color at 10% alpha,
     * around an 18 dp star in the full gold. The null content description marks the icon as
     * decorative.
     */
    val starIcon: @Composable (() -> Unit) = { Box(modifier = Modifier.size(32.dp).background(Color(0xFFC9A84C).copy(0.1f), RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) { Icon(Icons.Default.Star, null, modifier = Modifier.size(18.dp), tint = Color(0xFFC9A84C)) } }
    /**
     * These icons pass no tint, so Material3 Icon colors them with the surrounding
     * LocalContentColor.
     */
    val settingsIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Settings, null, modifier = Modifier.size(18.dp)) }
    val speedIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Speed, null, modifier = Modifier.size(18.dp)) }
    val infoIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Info, null, modifier = Modifier.size(18.dp)) }
    val copyIconAlt: @Composable (() -> Unit) = { Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(18.dp)) }
    val copyJsonText: @Composable (() -> Unit) = { Text("Copy JSON") }
    val copyIcon: @Composable (() -> Unit) = { Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(18.dp)) }
    /**
     * Draws nothing, for slots that require a composable but should stay blank.
     */
    val emptyContent: @Composable (() -> Unit) = {}
}
