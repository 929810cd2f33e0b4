package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Places HomeScreenDivider as one lazy list item, composed with that item rather than up front.
 */
@Composable
internal fun HomeScreenDividerItem(scope: LazyItemScope) { HomeScreenDivider() }
