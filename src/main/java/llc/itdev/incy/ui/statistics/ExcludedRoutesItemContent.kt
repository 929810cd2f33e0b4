/*
 * Renders a settings section titled by exclusionsTitle with a shuffle icon, holding one tappable row:
 * a leading remove icon, a title and subtitle, and a trailing chevron. Tapping anywhere on the row
 * calls setFlag with excludedRoutesOpen and true. That shared MutableState is the row's only output, and
 * the composable that owns excludedRoutesOpen reacts to the change. Nothing in this class sets the flag
 * back to false.
 */
package llc.itdev.incy.ui.statistics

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
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class ExcludedRoutesItemContent(private val strings: AppStrings, private val excludedRoutesOpen: MutableState<Boolean>, private val colors: AppColors)
{
    @Composable
    operator fun invoke(scope: LazyItemScope)
    {
        SettingsSection(strings.exclusionsTitle(), Icons.Default.Shuffle, {
            // Modifier order matters here. clip comes before clickable, so the press ripple stays
            // inside the rounded corners. padding comes after clickable, so the vertical padding
            // is part of the touch target.
            Row(modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { setFlag(excludedRoutesOpen, true) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp))
            {
                // The icon is decorative and has no content description, so accessibility services
                // read the two texts instead; an alpha of 0.7 mutes the dimmed color further.
                Icon(imageVector = Icons.Default.RemoveCircleOutline, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.dimmed().copy(alpha = 0.7f))
                // weight(1f) lets the text column take all the width left over by the two icons,
                // which pushes the chevron to the row's trailing edge.
                Column(modifier = Modifier.weight(1f))
                {
                    Text(strings.excludedRoutesTitle(), color = colors.onSurface(), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Text(strings.excludedRoutesSubtitle(), color = colors.secondary(), fontSize = 10.sp)
                }
                Icon(imageVector = Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.secondary())
            }
        })
    }
}
