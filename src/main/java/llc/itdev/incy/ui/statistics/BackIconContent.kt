package llc.itdev.incy.ui.statistics

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.theme.AppColors

/** Back arrow icon. */
internal class BackIconContent(private val colors: AppColors) {

    @Composable
    operator fun invoke() {
        // AutoMirrored arrow flips in right-to-left layouts; screen readers announce the "Back"
        // description.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = colors.foreground(),
        )
    }
}
