/*
 * Caches decoded images by URL in two layers: a thread-safe in-memory map and files in an images
 * folder under the app cache directory. loadCachedImage checks memory and then disk, but never the
 * network. downloadImage fetches, writes and decodes an image, filling both layers.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import llc.itdev.incy.platform.AppPaths

object ImageCache {

    private val cacheDir: File by lazy {
        File(AppPaths.cacheDir, "images").also {
            it.mkdirs()
        }
    }

    private val bitmapCache = ConcurrentHashMap<String, ImageBitmap>()

    fun loadCachedImage(url: String): ImageBitmap? {
        bitmapCache[url]?.let { return it }
        val file = fileFor(url)
        if (file.exists()) {
            try {
                val bitmap = ImageIO.read(file)
                    ?.toComposeImageBitmap()
                    ?.also { bitmapCache[url] = it }
                return bitmap
            } catch (e: Exception) {
                // An unreadable file is deleted so this call returns null and a later download
                // rewrites it.
                file.delete()
            }
        }
        return null
    }

    fun downloadImage(url: String): ImageBitmap? {
        return try {
            val file = fileFor(url)
            val bytes = URL(url).openStream().use { it.readBytes() }
            // Bytes are written to disk before decoding, so the file exists even if decoding
            // yields null; any failure returns null.
            file.writeBytes(bytes)
            val bitmap = ImageIO.read(ByteArrayInputStream(bytes))
                ?.toComposeImageBitmap()
                ?.also { bitmapCache[url] = it }
            bitmap
        } catch (e: Exception) {
            null
        }
    }

    // File name is the URL's hash code as unsigned hex.
    private fun fileFor(url: String): File {
        val hash = url.hashCode().toUInt().toString(16)
        return File(cacheDir, "$hash.img")
    }
}
