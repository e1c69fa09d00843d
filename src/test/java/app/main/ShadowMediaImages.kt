/*
 * Replaces MediaStore.Images.Media.getBitmap for the tests that list this class in their shadows.
 * The bitmap is decoded from what the content resolver serves for the URI, so a URI registered
 * with registerInputStreamSupplier yields that file's image.
 */
package app.main

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric answers MediaStore.Images.Media.getBitmap with a blank 100x100 image whatever the
 * picture is; this plays the device instead: the bitmap is decoded from what the content resolver serves.
 */
@Implements(MediaStore.Images.Media::class)
class ShadowMediaImages {
    companion object {
        /**
         * Returns null when the resolver serves no stream, and closes the stream once it is
         * decoded.
         */
        @JvmStatic
        @Implementation
        fun getBitmap(cr: ContentResolver, url: Uri): Bitmap? = cr.openInputStream(url)?.use { BitmapFactory.decodeStream(it) }
    }
}
