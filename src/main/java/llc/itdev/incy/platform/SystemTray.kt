package llc.itdev.incy.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.rememberTrayState
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import llc.itdev.incy.presentation.strings.LocalAppStrings
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.service.VpnController
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.PaintStrokeJoin
import org.jetbrains.skia.Path
import org.jetbrains.skia.Surface

/**
 * Shows a tray icon and tooltip that follow VpnController's connection state. The icon is drawn
 * per state, the tooltip comes from the localized strings, and both the tray action and the menu's
 * show-window entry run onTrayClick. It returns without showing a tray if no icon can be resolved.
 */
@Composable
fun SystemTray(
    scope: ApplicationScope,
    painter: Painter? = null,
    onTrayClick: () -> Unit,
    onConnect: () -> Unit = {},
    autoConnectEnabled: Boolean = false,
    onAutoConnectChange: (Boolean) -> Unit = {},
    onExit: () -> Unit,
) {
    val trayState = rememberTrayState()
    // collectAsState recomposes this function on each new state, which refreshes the label, the
    // icon and the menu holder below.
    val connectionState by VpnController.connectionState.collectAsState()
    val strings = LocalAppStrings.current

    // The when covers all six states with no else branch, so adding a ConnectionState value fails
    // compilation here until it gets a label.
    val stateLabel = when (connectionState) {
        ConnectionState.CONNECTED -> strings.statusConnected
        ConnectionState.CONNECTING -> strings.statusConnecting
        ConnectionState.DISCONNECTED -> strings.statusDisconnected
        ConnectionState.DISCONNECTING -> strings.statusDisconnecting
        ConnectionState.RECONNECTING -> strings.statusReconnecting
        ConnectionState.ERROR -> strings.statusError
    }

    // Keyed on the ordinal, so the 22-pixel icon is redrawn only when the state changes, not on
    // every recomposition; a null result from a failed draw is remembered as well.
    val stateIcon = remember(connectionState.ordinal) {
        createStatusIcon(connectionState, 22)
    }
    // Fall back to the given painter, then to the bundled icon; without any icon the tray is not shown
    val resolvedIcon = stateIcon ?: painter
        ?: Thread.currentThread().contextClassLoader
            .getResourceAsStream("icon.png")
            ?.use { BitmapPainter(Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap()) }
        ?: return
    // The mouse listener below is added once per tray state, so it reads this holder to call
    // whichever onTrayClick the latest composition passed.
    val currentTrayClick by rememberUpdatedState(onTrayClick)

    // The tray state keeps its AWT TrayIcon in a private field; reach it to react to single left clicks
    LaunchedEffect(trayState) {
        // Takes the first declared field whose type is TrayIcon or a subtype of it; if there is
        // none, or it holds null or another type, no listener is added and only onAction reacts.
        val trayIconField = trayState.javaClass.declaredFields
            .firstOrNull { TrayIcon::class.java.isAssignableFrom(it.type) }
        trayIconField?.let { field ->
            field.isAccessible = true
            val icon = field.get(trayState) as? TrayIcon
            icon?.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Only a left-button click with a click count of one passes, so the second
                    // click of a double click does not call the handler again.
                    if (e.button == MouseEvent.BUTTON1 && e.clickCount == 1) {
                        currentTrayClick()
                    }
                }
            })
        }
    }

    scope.Tray(
        icon = resolvedIcon,
        state = trayState,
        tooltip = stateLabel,
        onAction = onTrayClick,
        menu = {
            with(SystemTrayMenuContent(
                strings = strings,
                connectionStateHolder = rememberUpdatedState(connectionState),
                onConnect = onConnect,
                autoConnectEnabled = autoConnectEnabled,
                onAutoConnectChange = onAutoConnectChange,
                onShowWindow = onTrayClick,
                onExit = onExit,
            )) { invoke() }
        },
    )
}

/**
 * Draws a square shield icon of sizePx pixels with a state-specific mark. Any exception while
 * drawing returns null, which makes SystemTray fall back to the given painter or the bundled icon.
 */
fun createStatusIcon(
    state: ConnectionState,
    sizePx: Int
): Painter? {
    return try {
        val surface = Surface.makeRasterN32Premul(sizePx, sizePx)
        val canvas = surface.canvas
        val w = sizePx.toFloat()
        val h = sizePx.toFloat()

        // 绘制盾牌
        val path = Path()
        // With sizePx 22 these give cx 11, cy 1.76, shield width 17.16, height 18.48, left 2.42
        // and right 19.58, so the shield's bottom tip lands at 20.24.
        val cx = w / 2f
        val cy = h * 0.08f
        val shieldW = w * 0.78f
        val shieldH = h * 0.84f
        val left = cx - shieldW / 2f
        val right = cx + shieldW / 2f

        // The outline starts at the top center and curves to the right shoulder at 25% of the
        // height. It runs straight down to 45%, curves to the bottom tip, then mirrors that path
        // back up the left side.
        path.moveTo(cx, cy)
        path.quadTo(right, cy, right, cy + shieldH * 0.25f)
        path.lineTo(right, cy + shieldH * 0.45f)
        path.quadTo(right, cy + shieldH * 0.7f, cx, cy + shieldH)
        path.quadTo(left, cy + shieldH * 0.7f, left, cy + shieldH * 0.45f)
        path.lineTo(left, cy + shieldH * 0.25f)
        path.quadTo(left, cy, cx, cy)
        path.closePath()

        // The hex literals are above Int.MAX_VALUE, so toInt wraps them to negative Ints with the
        // same ARGB bits. The three transitional states share one background and one foreground.
        val bg = when (state) {
            ConnectionState.CONNECTED -> 0xFFB8D94A.toInt()
            ConnectionState.ERROR -> 0xFFE53935.toInt()
            ConnectionState.CONNECTING,
            ConnectionState.RECONNECTING,
            ConnectionState.DISCONNECTING -> 0xFF8CAA35.toInt()
            ConnectionState.DISCONNECTED -> 0xFF3A3A3C.toInt()
        }
        val fg = when (state) {
            ConnectionState.CONNECTED -> 0xFF111D14.toInt()
            ConnectionState.ERROR -> 0xFFFFFFFF.toInt()
            ConnectionState.CONNECTING,
            ConnectionState.RECONNECTING,
            ConnectionState.DISCONNECTING -> 0xFF111D14.toInt()
            ConnectionState.DISCONNECTED -> 0xFF8E8E93.toInt()
        }

        val bgPaint = Paint().apply {
            isAntiAlias = true
            color = bg
            mode = PaintMode.FILL
        }
        canvas.drawPath(path, bgPaint)
        bgPaint.close()

        val fgPaint = Paint().apply {
            isAntiAlias = true
            color = fg
            mode = PaintMode.STROKE
            // Stroke width scales with size: 22 * 0.09 = 1.98 pixels.
            strokeWidth = w * 0.09f
            strokeCap = PaintStrokeCap.ROUND
            strokeJoin = PaintStrokeJoin.ROUND
        }

        // The mark is centered a little above the middle of the shield: 1.76 + 18.48 * 0.44 ≈ 9.89
        // for 22 pixels.
        val symbolY = cy + shieldH * 0.44f
        when (state) {
            ConnectionState.CONNECTED -> {
                val checkPath = Path()
                // For 22 pixels the check runs from (7.7, 9.89) down to (10.12, 12.31), then up to
                // (14.3, 7.47).
                checkPath.moveTo(cx - w * 0.15f, symbolY)
                checkPath.lineTo(cx - w * 0.04f, symbolY + w * 0.11f)
                checkPath.lineTo(cx + w * 0.15f, symbolY - w * 0.11f)
                canvas.drawPath(checkPath, fgPaint)
                checkPath.close()
            }
            ConnectionState.CONNECTING,
            ConnectionState.RECONNECTING,
            ConnectionState.DISCONNECTING -> {
                val dotPaint = Paint().apply {
                    isAntiAlias = true
                    color = fg
                    mode = PaintMode.FILL
                }
                // The dot radius is 0.99 for 22 pixels, with the three dots 2.64 apart around cx.
                val dr = w * 0.045f
                canvas.drawCircle(cx - w * 0.12f, symbolY, dr, dotPaint)
                canvas.drawCircle(cx, symbolY, dr, dotPaint)
                canvas.drawCircle(cx + w * 0.12f, symbolY, dr, dotPaint)
                dotPaint.close()
            }
            ConnectionState.DISCONNECTED -> {
                canvas.drawLine(cx - w * 0.12f, symbolY, cx + w * 0.12f, symbolY, fgPaint)
            }
            ConnectionState.ERROR -> {
                // This draws a vertical bar from symbolY - 2.64 to symbolY + 0.88 for 22 pixels. A
                // filled dot of radius 0.88 sits at symbolY + 2.64 below it.
                canvas.drawLine(cx, symbolY - w * 0.12f, cx, symbolY + w * 0.04f, fgPaint)
                val dotPaint = Paint().apply {
                    isAntiAlias = true
                    color = fg
                    mode = PaintMode.FILL
                }
                canvas.drawCircle(cx, symbolY + w * 0.12f, w * 0.04f, dotPaint)
                dotPaint.close()
            }
        }
        fgPaint.close()

        path.close()
        // The snapshot holds the pixels drawn so far, and the painter is built from a copy of
        // them, so the snapshot and the surface are closed like the paints.
        val image = surface.makeImageSnapshot()
        BitmapPainter(image.toComposeImageBitmap()).also { image.close(); surface.close() }
    } catch (e: Exception) {
        null
    }
}
