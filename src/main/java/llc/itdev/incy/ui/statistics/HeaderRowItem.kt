/*
 * Builds the header of a lazy list: a back button that runs the caller's onBackClick, next to the
 * bold URL-schemes title, with text and colors taken from the injected AppStrings and AppColors.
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

/**
 * Header row with back button and title. Receives all data via constructor.
 *
 * @param onBackClick Lambda to invoke when back is pressed.
 * @param strings Strings from AppStrings.
 * @param colors Color values.
 */
class HeaderRowItem(
    private val onBackClick: () -> Unit,
    private val strings: AppStrings,
    private val colors: AppColors
) {
    /**
     * As an operator extension on LazyItemScope, this can only be called where such a receiver
     * exists, such as inside a LazyColumn item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // With no modifier, the Row takes only the width of its content; the two children are
        // 12.dp apart and vertically centered.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The tap is passed straight to onBackClick, so the owner of that lambda decides what
            // going back means.
            IconButton(onClick = onBackClick, modifier = Modifier.size(32.dp)) {
                // The localized back string serves as the accessibility label for screen readers.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = strings.back(),
                    tint = colors.icon()
                )
            }
            Text(
                strings.urlSchemesTitle(),
                color = colors.textPrimary(),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
