/*
 * Renders the geo data block of a routing editor inside a lazy list item: two URL fields bound to
 * caller-owned MutableState, a hint line, and a status row once either URL is non-blank. The
 * status row shows exactly one of three states: a spinner while downloading, a downloaded mark
 * with an optional timestamp and an action button, or a download button. Each button launches a
 * lambda object on the supplied coroutine scope, handing it the profile, the view model and the
 * writable download and URL states. The class keeps no state of its own, so whatever the caller
 * changes in these states is reflected on the next recomposition.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.ping.RoutingViewModel

class GeoDataSection(
    private val strings: AppStrings,
    private val colors: AppColors,
    private val geoIpUrl: MutableState<String>,
    private val geoSiteUrl: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val routingProfile: RoutingProfile,
    private val routingViewModel: RoutingViewModel,
    private val isDownloading: MutableState<Boolean>,
    private val isDownloaded: State<Boolean>,
    private val lastUpdated: State<Long?>
) {
    /**
     * Being an extension on LazyItemScope, this can only be called from inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.invoke() {
        EditorSection(title = "Geo data") {
            // Every keystroke writes straight into the shared state, so the non-blank check below
            // reacts on the next recomposition.
            GeoUrlField(label = "GeoIP URL", value = geoIpUrl.value, onValueChange = { geoIpUrl.value = it }, placeholder = "https://...geoip.dat")
            Spacer(modifier = Modifier.height(12.dp))
            GeoUrlField(label = "GeoSite URL", value = geoSiteUrl.value, onValueChange = { geoSiteUrl.value = it }, placeholder = "https://...geosite.dat")
            Spacer(modifier = Modifier.height(12.dp))
            Text(strings.geoHint(), fontSize = 12.sp, color = colors.mutedColor())

            // Download status and action, shown once at least one URL is set
            if (geoIpUrl.value.isNotBlank() || geoSiteUrl.value.isNotBlank()) {
                Spacer(modifier = Modifier.height(16.dp))
                // SpaceBetween puts the status text at the start and any button at the end of the
                // row.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // The order of checks matters: isDownloading wins over isDownloaded, so while
                    // a download runs only the spinner is shown and no button offers to start
                    // another.
                    if (isDownloading.value) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.primaryColor(), strokeWidth = 2.dp)
                            Text(text = strings.downloadingLabel(), fontSize = 13.sp, color = colors.textColor())
                        }
                    } else if (isDownloaded.value) {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Icon(imageVector = Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.accentColor())
                                Text(text = strings.downloadedLabel(), fontSize = 13.sp, color = colors.accentColor())
                            }
                            // The value is read as epoch milliseconds, and null leaves out the
                            // line entirely; the pattern gives day first and 24-hour time in the
                            // default locale.
                            lastUpdated.value?.let { ts ->
                                Text(text = "Updated: " + SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(ts)), fontSize = 11.sp, color = colors.mutedColor())
                            }
                        }
                        // The launched block receives isDownloading and both URL states as
                        // writable state objects, not their current values, so it reads whatever
                        // the fields hold when it runs.
                        TextButton(onClick = { coroutineScope.launch { SaveProfileAction(routingProfile, routingViewModel, isDownloading, geoIpUrl, geoSiteUrl)() } }) {
                            RowLabelContent(strings, colors)(this)
                        }
                    } else {
                        // This branch is reached only when nothing is downloading and nothing is
                        // marked downloaded, and it launches a different lambda class from the
                        // downloaded branch.
                        TextButton(onClick = { coroutineScope.launch { ApplyProfileAction(routingViewModel, routingProfile, isDownloading, geoIpUrl, geoSiteUrl)() } }) {
                            DownloadRowContent(colors, strings)(this)
                        }
                    }
                }
            }
        }
    }
}
