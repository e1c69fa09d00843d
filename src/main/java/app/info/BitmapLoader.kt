/*
 * Turns an image URL or a Base64 string into a Bitmap, returning null whenever reading or decoding
 * fails instead of throwing.
 */
package app.info

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.net.URL

object BitmapLoader {

    fun loadBitmapFromUrl(url: String): Bitmap? {
        return try {
            // Blocks the calling thread while the network stream is read; use closes the stream
            // even when decoding throws.
            URL(url).openStream().use { input ->
                BitmapFactory.decodeStream(input)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun decodeBase64(imageContent: String?): Bitmap? {
        return try {
            val decoded = Base64.decode(imageContent, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
        } catch (_: Exception) {
            null
        }
    }
}
