package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ui.notice.AppText

@Composable
internal fun ServerInfoHeader(
    config: VLESSConfig,
    theme: AppColors
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The flag is drawn only when getFlagEmoji returns non-null; otherwise the row holds just
        // the name.
        config.getFlagEmoji()?.let {
            AppText.styled(it, theme.headerColor, 20.sp)
        }
        // The location name is only used when a flag is shown
        val displayName = if (config.getFlagEmoji() == null) {
            config.name
        } else {
            // Beside a flag the name is shown without its own flag emoji.
            config.displayName()
        }
        AppText.styled(
            text = displayName,
            color = theme.headerColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
