/*
 * Shows a fixed, comma-separated list of DNS server addresses as small hint-colored text, without
 * reading any settings or state.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Static DNS servers text display.
 */
internal class DnsServersTextContent(
    private val theme: AppColors
) {
    @Composable
    fun Content() {
        Text(text = "1.1.1.1,8.8.8.8", color = theme.textHint(), fontSize = 12.sp)
    }
}
