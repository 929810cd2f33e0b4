/*
 * Draws the word "Save" in semibold type and the theme's primary colour. It is invoked with a
 * RowScope, so code that already holds one, as row-content lambdas do, can call it directly.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import llc.itdev.incy.presentation.theme.AppColors

class SaveButtonContent(
    private val colors: AppColors
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            "Save",
            color = colors.primary(),
            fontWeight = FontWeight.SemiBold
        )
    }
}
