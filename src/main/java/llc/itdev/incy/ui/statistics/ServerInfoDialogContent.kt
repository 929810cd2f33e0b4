/*
 * Builds the body of a server-info dialog from one VLESSConfig. It shows a column of label and
 * value rows drawn by ServersScreenHelpers.showInfoRow, then a divider, then action buttons that
 * call the lambdas passed in. The class holds no state of its own, so each recomposition redraws
 * from the config it was built with. A null onDelete removes the delete button entirely.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * Only onDelete is nullable, so callers can leave deletion out, while the edit and copy buttons
 * are always present.
 */
class ServerInfoDialogContent(
    private val config: VLESSConfig,
    private val colors: AppColors,
    private val onDelete: (() -> Unit)?,
    private val onEdit: () -> Unit,
    private val onCopy: () -> Unit,
    private val strings: AppStrings,
) {
    @Composable
    operator fun invoke() {
        // The 8 dp spacing applies between every child, including the spacers and the divider. The
        // gap from the last info row to the divider is therefore 8 + 4 + 8 = 20 dp, and the gap
        // below the divider is the same.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // These row labels are fixed English literals, unlike the button labels, which come
            // from strings.
            ServersScreenHelpers.showInfoRow("Protocol", config.protocol.name)
            // The Address row joins the address and port with a colon, for example "host:443".
            ServersScreenHelpers.showInfoRow("Address", "${config.address}:${config.port}")
            ServersScreenHelpers.showInfoRow("Network", config.network)
            ServersScreenHelpers.showInfoRow("Security", config.security)
            // Optional rows are shown only when the value is present and non-empty
            config.serverName?.takeIf { it.isNotEmpty() }?.let { ServersScreenHelpers.showInfoRow("SNI", it) }
            config.fingerprint?.takeIf { it.isNotEmpty() }?.let { ServersScreenHelpers.showInfoRow("Fingerprint", it) }
            config.flow?.takeIf { it.isNotEmpty() }?.let { ServersScreenHelpers.showInfoRow("Flow", it) }
            // latencyMs is only checked for null, so a value of 0 still shows as "0 ms".
            config.latencyMs?.let { ServersScreenHelpers.showInfoRow("Latency", "$it ms") }
            Spacer(Modifier.height(4.dp))
            HorizontalDivider(color = colors.outline())
            Spacer(Modifier.height(4.dp))
            // Both buttons get weight(1f), so they split the row width equally after the 8 dp gap
            // between them.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = onEdit,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = colors.accent(),
                    ),
                ) { ServerInfoEditAction(strings) }
                OutlinedButton(
                    onClick = onCopy,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = colors.accent(),
                    ),
                ) { ServerInfoCopyAction(strings) }
            }
            // Delete sits on its own full-width line, tinted with colors.errorColor() instead of
            // colors.accent().
            onDelete?.let { onDeleteClick ->
                OutlinedButton(
                    onClick = onDeleteClick,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = colors.errorColor(),
                    ),
                ) { ServerInfoDeleteAction(strings) }
            }
        }
    }
}
