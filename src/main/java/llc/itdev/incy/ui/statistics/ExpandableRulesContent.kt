/*
 * Wraps caller-supplied content in a rounded, bordered surface panel. Invoke is an extension on
 * AnimatedVisibilityScope, so it can only be called inside that scope, such as an
 * AnimatedVisibility content lambda.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.theme.AppColors

internal class ExpandableRulesContent(
    private val colors: AppColors,
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Modifier order matters: clip precedes background so the fill follows the 16dp corners,
        // the 8dp top padding sits outside the border, and the final 16dp padding insets content
        // within it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(colors.surfaceColor)
                .border(1.dp, colors.borderColor, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}
