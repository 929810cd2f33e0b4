/*
 * Paints the AWT window behind a Compose frame with the theme background and requests a
 * transparent title bar, ignoring any exception.
 */
package llc.itdev.incy

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Color
import llc.itdev.incy.presentation.theme.AppColors

fun applyWindowColor(colors: AppColors, windowScope: FrameWindowScope) {
    try {
        val composeColor = colors.background()

        // Channels scale from 0..1 with truncation, so 0.5 gives 127, and alpha is dropped.
        val color = Color(
            (composeColor.red * 255).toInt(),
            (composeColor.green * 255).toInt(),
            (composeColor.blue * 255).toInt()
        )

        windowScope.window.rootPane?.putClientProperty("apple.awt.transparentTitleBar", true)
        windowScope.window.background = color
    } catch (_: Exception) {
    }
}
