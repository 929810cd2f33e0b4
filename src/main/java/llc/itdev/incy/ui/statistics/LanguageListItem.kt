/*
 * Draws a rounded card that lists every language option from LocalAppStrings as one tappable row.
 * The row whose code equals the current value of selectedLanguage is highlighted. Tapping a row
 * passes that option's code to AppSettings.setLanguage through selectLanguage. The card only reads
 * selectedLanguage and never writes it, so the highlight moves only when the owner of that State
 * changes it. Reading its value inside composition makes Compose redraw the card on each change.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import llc.itdev.incy.presentation.strings.LanguageOption
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.ping.AppSettings
import llc.itdev.incy.ui.notice.AppText

/**
 * Holds the theme colours, the settings object that receives choices, and the observed selection;
 * invoke renders the card from them.
 */
class LanguageListItem(
    private val colors: AppColors,
    private val preferences: AppSettings,
    private val selectedLanguage: State<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The clip comes before the background so the surface fill keeps the 16dp corners. The
        // border reuses the same shape, and the padding comes last so rows sit inside the outline.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(colors.surface())
                .border(1.dp, colors.border(), RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The order of this list sets the order of the rows and decides which entry counts as
            // last for the divider check below.
            val languages = LocalAppStrings.languages()
            languages.forEach { language ->
                val isSelected = selectedLanguage.value == language.code()
                // Clipping before the background and clickable keeps both the tint and the ripple
                // inside the 12dp corners. The padding comes after clickable, so the whole padded
                // row is tappable.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (isSelected)
                                colors.primary().copy(alpha = 0.08f)
                            else
                                Color.Transparent
                        )
                        .clickable { selectLanguage(preferences, language) }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Groups the flag and the names on the left; the outer SpaceBetween pushes the
                    // check mark to the far right.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        AppText.Title(
                            text = language.flag(),
                            fontSize = 22.sp,
                            color = colors.textPrimary()
                        )
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The selected name is drawn in the primary colour and SemiBold, the
                            // rest in the normal text colour and weight.
                            Text(
                                text = language.displayName(),
                                color = if (isSelected) colors.primary() else colors.textPrimary(),
                                fontSize = 15.sp,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                            )
                            // The system-default entry shows no language code
                            if (language.code() != "system") {
                                // The code is shown in capitals, for example "en" becomes "EN".
                                Text(
                                    text = language.code().uppercase(),
                                    color = colors.textSecondary(),
                                    fontSize = 11.sp
                                )
                            }
                        }
                    }
                    // The check mark has a null contentDescription, so screen readers skip it and
                    // selection is shown by colour and weight alone.
                    if (isSelected) {
                        Icon(
                            Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = colors.primary()
                        )
                    }
                }

                // Divider between entries, none after the last one
                if (language != LocalAppStrings.languages().last()) {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 2.dp),
                        color = colors.border().copy(alpha = 0.3f)
                    )
                }
            }
        }
    }

    /**
     * Only writes the chosen code to settings; any visible change comes back through
     * selectedLanguage.
     */
    private fun selectLanguage(preferences: AppSettings, language: LanguageOption) {
        preferences.setLanguage(language.code())
    }
}
