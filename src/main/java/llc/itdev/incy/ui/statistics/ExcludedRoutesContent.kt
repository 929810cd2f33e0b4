/*
 * Renders an editor for excluded routes: a hint line, a tall monospace text field and a button
 * that writes a preset list. The field reads its text through routesText. Typed edits and the
 * preset both go through updateRoutes, so both paths act on the same state.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

/**
 * The caller passes in routes, and this class gives it only to routesText and updateRoutes rather
 * than reading or writing its value directly.
 */
class ExcludedRoutesContent internal constructor(
    private val labels: AppStrings,
    private val palette: AppColors,
    private val routes: MutableState<String>
) {

    @Composable
    operator fun invoke() {
        // The hint, the field and the button are stacked 8 dp apart.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = labels.routesHint(),
                color = palette.hintColor(),
                fontSize = 12.sp
            )
            // The field is at least 200 dp tall and can grow taller. The monospace font lines
            // characters up from row to row. The remembered lambda gives the field the same change
            // handler on every recomposition. The placeholder appears only while the text is
            // empty.
            OutlinedTextField(
                value = routesText(routes),
                onValueChange = remember { { s: String -> updateRoutes(routes, s) } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
                textStyle = TextStyle(color = palette.textColor(), fontSize = 12.sp, fontFamily = FontFamily.Monospace),
                placeholder = { ExcludedRoutesPlaceholder(labels = labels, palette = palette)() },
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = palette.containerColor(),
                    focusedBorderColor = palette.containerColor(),
                    unfocusedBorderColor = palette.outlineColor()
                )
            )
            // The preset has eleven newline-separated entries, seven IPv4 and four IPv6, in the
            // same one-per-line form that is typed into the field.
            TextButton(
                onClick = remember {
                    {
                        // Fill in the private, reserved, link-local and multicast ranges
                        updateRoutes(
                            routes,
                            "10.0.0.0/8\n100.64.0.0/10\n172.16.0.0/12\n192.168.0.0/16\n169.254.0.0/16\n224.0.0.0/4\n255.255.255.255\n::1/128\nfc00::/7\nfe80::/10\nff00::/8"
                        )
                    }
                },
                modifier = Modifier.align(Alignment.End)
            ) {
                // Calling run { invoke() } renders the label composable the same way the trailing
                // () renders the placeholder.
                ExcludedRoutesFillRangesLabel(labels = labels, palette = palette).run { invoke() }
            }
        }
    }
}
