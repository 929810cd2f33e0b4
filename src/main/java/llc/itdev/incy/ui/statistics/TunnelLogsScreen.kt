/*
 * Shows the tunnel log files from the cache logs folder as a scrollable, color-coded list, with a
 * menu to pick the logger level and a bottom bar to refresh, copy, export or delete the logs. Four
 * pieces of remembered state drive it: the list of found files, the selected file index, the lines
 * loaded from that file, and a local copy of the logger level. The local helpers refreshFiles and
 * loadSelectedFile rebuild the first two and then the third, and every action that changes the
 * files calls them in that order. Each line's color comes from levelColor, which guesses its
 * severity from keywords in the text.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import javax.swing.JFileChooser
import kotlin.math.cos
import kotlin.math.sin
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.presentation.theme.LocalAppColors
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.ui.notice.ErrorNotifier

@Composable
fun TunnelLogsScreen(onBack: () -> Unit) {
    val colors = LocalAppColors.current
    val strings = LocalAppStrings.current

    var lines by remember { mutableStateOf<List<String>>(emptyList()) }
    var files by remember { mutableStateOf<List<Pair<String, File>>>(emptyList()) }
    var selectedIndex by remember { mutableIntStateOf(0) }
    var level by remember { mutableStateOf(AppLogger.level) }

    // Rebuilds the file list in a fixed order: the current xray.log first, then xray_1.log to
    // xray_5.log, then AppPaths.xrayLogFile. Only files that exist are listed. The logs folder is
    // created if it is missing, so the existence checks always run against a real directory.
    fun refreshFiles() {
        val logsDir = File(AppPaths.cacheDir, "logs")
        if (!logsDir.exists()) logsDir.mkdirs()
        val list = mutableListOf<Pair<String, File>>()
        // Current xray.log
        val xrayLog = File(logsDir, "xray.log")
        if (xrayLog.exists()) list.add("xray.log (текущий)" to xrayLog)
        // Rotated files
        for (i in 1..5) {
            val f = File(logsDir, "xray_$i.log")
            if (f.exists()) list.add("xray_$i.log" to f)
        }
        // Also check app.log from xrayLogFile
        val appLog = AppPaths.xrayLogFile
        // The path check stops AppPaths.xrayLogFile from being listed a second time when it
        // resolves to one of the xray files already added.
        if (appLog.exists() && list.none { it.second.absolutePath == appLog.absolutePath }) {
            list.add("app.log" to appLog)
        }
        files = list
        // Keeps the selection valid when the list shrinks. For example, with tab 3 selected and
        // only 2 files found, the selection falls back to 0. An empty list also gives 0, which
        // loadSelectedFile treats as having nothing to show.
        if (selectedIndex >= list.size) selectedIndex = 0
    }

    // Reads from files and selectedIndex, so it must run after refreshFiles or after the index has
    // been set.
    fun loadSelectedFile() {
        if (selectedIndex >= files.size) { lines = emptyList(); return }
        val file = files[selectedIndex].second
        lines = try {
            file.readText().lines().filter { it.isNotBlank() }.takeLast(5000)
        } catch (e: Exception) { emptyList() }
    }

    // Runs once, when the screen first enters composition. The file list is built before the
    // selected file is loaded.
    LaunchedEffect(Unit) {
        refreshFiles()
        loadSelectedFile()
    }

    Column(
        modifier = Modifier.fillMaxSize().background(colors.background),
    ) {
        // Top bar
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(36.dp)) {
                // Draws a back arrow from three strokes: two diagonals that meet at the left
                // middle point, plus a horizontal shaft.
                Canvas(Modifier.size(22.dp)) {
                    val w = size.width; val h = size.height
                    drawLine(colors.text, Offset(w * 0.72f, h * 0.2f), Offset(w * 0.22f, h * 0.5f), strokeWidth = 2.dp.toPx())
                    drawLine(colors.text, Offset(w * 0.22f, h * 0.5f), Offset(w * 0.72f, h * 0.8f), strokeWidth = 2.dp.toPx())
                    drawLine(colors.text, Offset(w * 0.22f, h * 0.5f), Offset(w * 0.78f, h * 0.5f), strokeWidth = 2.dp.toPx())
                }
            }
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(strings.logsTitle, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = colors.text)
                Text(level.label, fontSize = 11.sp, color = colors.textMuted)
            }
            Spacer(Modifier.weight(1f))
            // Holds the open state of the level menu. It is remembered inside the top bar, so
            // closing the menu does not touch any other state.
            var menuExpanded by remember { mutableStateOf(false) }
            Box {
                IconButton(onClick = { menuExpanded = true }, modifier = Modifier.size(36.dp)) {
                    // Gear icon
                    Canvas(Modifier.size(20.dp)) {
                        // The gear is a ring plus 8 spokes spaced 45 degrees apart. On the 20dp
                        // canvas, r is 10dp, so the ring radius is 5.5dp and each spoke runs from
                        // 6.5dp to 8.5dp out from the center.
                        val cx = size.width / 2f; val cy = size.height / 2f; val r = size.minDimension / 2f
                        drawCircle(colors.text, radius = r * 0.55f, center = Offset(cx, cy), style = Stroke(2.dp.toPx()))
                        for (i in 0 until 8) {
                            val angle = (i * 45.0) * Math.PI / 180.0
                            val inner = r * 0.65f; val outer = r * 0.85f
                            drawLine(colors.text,
                                Offset(cx + inner * cos(angle).toFloat(), cy + inner * sin(angle).toFloat()),
                                Offset(cx + outer * cos(angle).toFloat(), cy + outer * sin(angle).toFloat()),
                                strokeWidth = 2.dp.toPx(),
                            )
                        }
                    }
                }
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    AppLogger.Level.entries.forEach { lvl ->
                        DropdownMenuItem(
                            text = { Text(lvl.label, color = if (lvl == level) colors.accent else colors.text, fontSize = 13.sp) },
                            onClick = { AppLogger.level = lvl; level = lvl; menuExpanded = false },
                        )
                    }
                }
            }
        }

        // File tabs
        if (files.size > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.surface.copy(alpha = 0.3f))
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each tab shows the label built in refreshFiles, and the tab matching
                // selectedIndex gets the accent styling.
                files.forEachIndexed { index, (label, _) ->
                    val sel = index == selectedIndex
                    Text(
                        label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (sel) colors.accent.copy(alpha = 0.1f) else colors.outline.copy(alpha = 0.5f))
                            .clickable { selectedIndex = index; loadSelectedFile() }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (sel) colors.accent else colors.textMuted,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }

        // Log content
        if (lines.isEmpty()) {
            Box(Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("📄", fontSize = 40.sp)
                    Spacer(Modifier.height(12.dp))
                    // No files means nothing has been written yet, which is a different case from
                    // a file that exists but has no non-blank lines.
                    if (files.isEmpty()) {
                        Text("Подключитесь к VPN для начала записи", color = colors.textMuted, fontSize = 14.sp)
                    } else {
                        Text("Лог пуст", color = colors.textMuted, fontSize = 14.sp)
                        // At the ERROR level, an extra hint explains why a file that exists can
                        // still show nothing.
                        if (level == AppLogger.Level.ERROR) {
                            Spacer(Modifier.height(4.dp))
                            Text("Уровень: error — записываются только ошибки",
                                color = colors.textMuted.copy(alpha = 0.6f), fontSize = 12.sp)
                        }
                    }
                }
            }
        } else {
            val listState = rememberLazyListState()
            // Keyed on the line count, so the list jumps to the newest line whenever a load
            // changes how many lines there are. A reload that yields the same count does not
            // scroll again.
            LaunchedEffect(lines.size) {
                if (lines.isNotEmpty()) listState.animateScrollToItem(lines.size - 1)
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().weight(1f),
                state = listState,
                contentPadding = PaddingValues(12.dp),
            ) {
                items(lines) { line ->
                    Text(
                        text = line,
                        color = levelColor(line, colors),
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 16.sp,
                    )
                }
            }
        }

        // Bottom actions
        HorizontalDivider(color = colors.divider)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surface)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // Picks up files that were rotated or created since the last scan, then reloads the
            // selected file.
            BottomAction(Icons.Default.Refresh, strings.refresh, colors.accent) {
                refreshFiles()
                loadSelectedFile()
            }
            BottomAction(Icons.Default.ContentCopy, "Копировать", colors.accent) {
                // Copies only what is on screen: the filtered, blank-free lines, capped at 5000,
                // from the selected file. It does not copy the full file text.
                val text = lines.joinToString("\n")
                Toolkit.getDefaultToolkit().systemClipboard
                    .setContents(StringSelection(text), null)
            }
            BottomAction(Icons.Default.Share, strings.share, colors.accent) {
                val chooser = JFileChooser()
                chooser.dialogTitle = strings.share
                chooser.selectedFile = File("incy-logs.txt")
                // The dialog has no parent window. Choosing a file writes every listed non-empty
                // file in full, each under a header with its label. Nothing is written if the
                // dialog is cancelled.
                if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                    try {
                        val builder = StringBuilder()
                        files.forEach { (label, file) ->
                            if (file.exists() && file.length() > 0) {
                                builder.appendLine("=== $label ===")
                                builder.appendLine(file.readText())
                                builder.appendLine()
                            }
                        }
                        chooser.selectedFile.writeText(builder.toString())
                    } catch (e: Exception) {
                        // Any read or write error is reported through the error notifier. The
                        // exception message is used when there is one, and a fixed text otherwise.
                        ErrorNotifier.error(e.message ?: "Export failed")
                    }
                }
            }
            BottomAction(Icons.Default.Delete, strings.delete, colors.error.copy(alpha = 0.7f)) {
                // Only xray.log and xray_1..5.log are deleted here by path. Whatever AppLogger.clear
                // covers, app.log is not removed by this block.
                AppLogger.clear()
                // Clear all rotated files
                val logsDir = File(AppPaths.cacheDir, "logs")
                for (i in 1..5) File(logsDir, "xray_$i.log").delete()
                File(logsDir, "xray.log").delete()
                // Clears the state directly instead of calling refreshFiles. With files empty, the
                // screen shows the no-files hint until the next refresh finds new logs.
                lines = emptyList()
                files = emptyList()
                selectedIndex = 0
            }
        }
        // Counts the lines loaded from the selected file after blank lines are dropped and the
        // 5000 cap is applied, not the size of the file on disk.
        Text(
            "${lines.size} lines",
            modifier = Modifier.fillMaxWidth().background(colors.surface).padding(bottom = 8.dp),
            color = colors.textMuted.copy(alpha = 0.5f),
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A clickable icon above a label, both in the given tint, with the label drawn at 70 percent
 * alpha. The whole column is the click target.
 */
@Composable
private fun BottomAction(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable { onClick() }.padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description, because the label text below it names the action.
        Icon(icon, null, Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.height(4.dp))
        Text(label, fontSize = 10.sp, color = tint.copy(alpha = 0.7f))
    }
}

/**
 * Picks a color from keywords in the lowercased line, and the first matching group wins. Error
 * words beat warning words, which beat success words. For example, "Connected, then failed" is
 * colored as an error, because "failed" is checked before "connected". A line with no keywords
 * uses the normal text color at 80 percent alpha.
 */
fun levelColor(line: String, colors: AppColors): Color {
    val l = line.lowercase()
    return when {
        "error" in l || "failed" in l -> colors.error
        "warning" in l || "warn" in l -> colors.warning
        "success" in l || "connected" in l -> colors.success
        else -> colors.text.copy(alpha = 0.8f)
    }
}
