/*
 * Draws the header of the per-app proxy list as a lazy list item: a back icon button followed by a
 * bold title, both tinted from AppColors.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

@Composable
internal fun LazyItemScope.PerAppProxyTitleRow(
    onBack: () -> Unit,
    strings: AppStrings,
    colors: AppColors
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The button only forwards taps to onBack, so what going back means is decided by the
        // caller that supplies it.
        IconButton(
            onClick = onBack,
            modifier = Modifier.size(32.dp)
        ) {
            // The description is a fixed literal, not taken from AppStrings like the title, so it
            // reads the same in every language.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = colors.iconColor()
            )
        }
        // At 22sp and bold, this title is larger than the 13sp text used by the empty-list
        // message.
        Text(
            strings.perAppProxyTitle,
            color = colors.textColor(),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
