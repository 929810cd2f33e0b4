/*
 * Draws a row of language chips, one per entry from PreferencesManager.getAvailableLanguages(),
 * and highlights the current choice. The class holds the colours, the AppSettings target and a
 * State<String> with the selected key. Its invoke operator extends ColumnScope, so it must be
 * called from inside a Column. The highlight is read from that state during composition, while a
 * tap only passes the key to setLanguage, so the chips change look only once the state is updated.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.AppSettings

internal class LanguageOptionsColumn(
    private val colors: AppColors,
    private val viewModel: AppSettings,
    private val selectedLanguage: State<String>
) {
    companion object {
        /**
         * Forwards the tapped key as it is, with no check against the current selection, so
         * tapping the active chip calls setLanguage again.
         */
        private fun selectLanguage(viewModel: AppSettings, key: String) = viewModel.setLanguage(key)
    }

    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each entry pairs a language key with its display label
            val languages = PreferencesManager.getAvailableLanguages()

            // Every key equal to the selected value is highlighted, so duplicate keys would light
            // up together, and an empty list leaves an empty row.
            languages.forEach { (key, label) ->
                val isSelected = SettingsMainItems.getSelectedLanguage(selectedLanguage) == key

                // Equal weights split the row width after the 8dp gaps: three languages on a 300dp
                // row get (300 - 16) / 3 ≈ 94.7dp each. Clipping comes first so the fill and the
                // touch ripple keep the rounded corners. Padding comes after clickable, so the
                // padded area can be tapped too.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (isSelected)
                                colors.primary().copy(alpha = 0.15f)
                            else
                                colors.surface()
                        )
                        .border(
                            1.dp,
                            if (isSelected) colors.primary() else colors.outline(),
                            RoundedCornerShape(8.dp)
                        )
                        .clickable {
                            selectLanguage(viewModel, key)
                        }
                        .padding(horizontal = 0.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = label,
                        color = if (isSelected) colors.primary() else colors.textSecondary(),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
