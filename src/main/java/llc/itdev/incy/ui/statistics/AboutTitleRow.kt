/*
 * Builds the header row of an about screen inside a lazy list item: a back button followed by a
 * bold title. Invoking it with a LazyItemScope makes that scope the receiver. It lays out both
 * children centred vertically with 12 dp between them, and passes clicks on the button straight to
 * onBack.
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

internal class AboutTitleRow(
    private val onBack: () -> Unit,
    private val strings: AppStrings,
    private val theme: AppColors,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(32.dp)
            ) {
                // A new AboutBackIcon is built on each composition and invoked at once; it holds
                // no state, so this only renders the icon.
                AboutBackIcon(theme)()
            }

            Text(
                text = strings.aboutTitle(),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = theme.textPrimary()
            )
        }
    }
}
