/*
 * Draws a header for a lazy list item, with a back button followed by the language name as a bold
 * title. Clicking the button only calls the onBackClick that the caller supplies. Text and icon
 * colours come from the AppColors passed in.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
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
 * The constructor fixes the back action, the strings and the colours, so each call to invoke draws
 * the same header.
 */
class LanguageHeaderRow internal constructor(
    private val onBackClick: () -> Unit,
    private val strings: AppStrings,
    private val theme: AppColors
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The back button is 32 dp square, and the Row centres it vertically beside the title.
            IconButton(onClick = onBackClick, modifier = Modifier.size(32.dp)) {
                BackIconContent(theme = theme)()
            }
            // The title uses a 22 sp bold style and sits 12 dp to the right of the button.
            Text(
                text = strings.languageName(),
                color = theme.textColor(),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
