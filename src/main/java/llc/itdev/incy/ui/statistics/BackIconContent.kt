/*
 * Draws the back-navigation arrow, tinted from the injected theme, and callers invoke an instance
 * like a composable function.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.theme.AppColors

class BackIconContent internal constructor(
    private val theme: AppColors
) {

    @Composable
    operator fun invoke() {
        // The AutoMirrored arrow flips in right-to-left layouts, and "Back" is the text screen
        // readers announce.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = theme.containerColor()
        )
    }
}
