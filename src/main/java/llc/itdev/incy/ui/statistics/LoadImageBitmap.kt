/*
 * Loads a bitmap for its source string through ImageCache.downloadImage and may return null.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.ui.graphics.ImageBitmap

internal class LoadImageBitmap(private val source: String) {
    suspend fun load(): ImageBitmap? {
        return ImageCache.downloadImage(source)
    }
}
