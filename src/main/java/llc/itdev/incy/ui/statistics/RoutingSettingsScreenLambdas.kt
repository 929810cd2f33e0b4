/*
 * Collects reusable composable lambdas for the routing settings screen: two 50dp lazy list
 * spacers, named for the top and bottom, and edit, copy and share icons.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object RoutingSettingsScreenLambdas {
    /**
     * The LazyItemScope receiver lets it be passed directly as a lazy list item's content.
     */
    val topSpacerLambda: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(50.dp))
    }
    /**
     * The receiver-less shape fits plain composable slots, and a null description means screen
     * readers announce nothing for the icon itself.
     */
    val editIconLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Edit, contentDescription = null)
    }
    val copyIconLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ContentCopy, contentDescription = null)
    }
    val shareIconLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Share, contentDescription = null)
    }
    /**
     * This has the same 50dp height as topSpacerLambda but is a separate lambda instance.
     */
    val bottomSpacerLambda: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(50.dp))
    }
}
