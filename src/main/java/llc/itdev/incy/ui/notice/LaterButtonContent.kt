package llc.itdev.incy.ui.notice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Renders the fixed label "Позже" at 14 sp, coloured by the theme text colour.
 */
private class LaterButtonContent(
    private val colors: AppColors
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = "Позже",
            color = colors.textColor(),
            fontSize = 14.sp
        )
    }
}
