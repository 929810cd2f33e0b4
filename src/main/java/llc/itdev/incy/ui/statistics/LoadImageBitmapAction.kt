/*
 * Wraps image loading for one path as a suspend callable returning a nullable bitmap.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.ui.graphics.ImageBitmap

internal class LoadImageBitmapAction(private val path: String) {
    suspend operator fun invoke(): ImageBitmap? = ImageLoader.load(path)
}
