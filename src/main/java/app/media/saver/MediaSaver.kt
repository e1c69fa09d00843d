/*
 * Saves videos and images into the shared Movies or Pictures folder, inside a subfolder named
 * after the app label. On Android Q and later it inserts a MediaStore row marked IS_PENDING,
 * writes through the content resolver, then clears IS_PENDING to publish the item. On older
 * versions it writes a File under external storage directly and asks the media scanner to index
 * it. saveVideo reports the saved name and path as a FileInfo or null, and saveImage reports true
 * or false. getVideoDir is separate: it returns an app-specific movies folder marked with
 * .nomedia.
 */
package app.media.saver

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.ixmeto.image.entity.FileInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object MediaSaver {

    /**
     * 视频存储路径
     */
    fun getVideoDir(context: Context): String {
        var videoDir: File? = null
        val movies = Environment.DIRECTORY_MOVIES
        // getExternalFilesDir returns null when external storage is unavailable; the fallback is
        // internal storage, which gets no .nomedia marker.
        videoDir = context.getExternalFilesDir(movies)
        if (videoDir != null) {
            createNoMediaFile(videoDir.absolutePath)
            return videoDir.absolutePath
        }
        return context.filesDir.absolutePath
    }

    /**
     * 创建nomedia文件防止将图片缓存到相册里面去
     */
    private fun createNoMediaFile(path: String) {
        // A .nomedia file makes the media scanner skip this folder; a failure to create it is only
        // printed.
        val file = File(path, ".nomedia")
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun getPathFromUri(context: Context, uri: Uri): String {
        // The path is read from the row's DATA column. Without a cursor it falls back to uri.path,
        // and a null result becomes an empty string.
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        var path: String?
        if (null == cursor) {
            path = uri.path
        } else {
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            path = cursor.getString(columnIndex)
            cursor.close()
        }
        if (null == path) {
            path = ""
        }
        return path
    }

    fun saveVideo(context: Context, originFile: File): FileInfo? {
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        // Names come from the current millisecond, so two saves in the same millisecond produce
        // the same name.
        val fileName = "${System.currentTimeMillis()}.mp4"
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        // DATE_ADDED is in seconds: 1700000000123 ms becomes 1700000000.
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        var uri: Uri?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
            values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_MOVIES + "/" + appName
            )
            // A pending item stays hidden from other apps until IS_PENDING is cleared below.
            values.put(MediaStore.MediaColumns.IS_PENDING, true)

            uri =
                context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            if (uri == null) {
                return null
            }

            val descriptor = context.contentResolver.openFileDescriptor(uri, "w")
            // Any exception while copying makes the method return null; the descriptor is closed
            // by use.
            runCatching {
                descriptor?.use {
                    val output = FileOutputStream(it.fileDescriptor)
                    val input = FileInputStream(originFile)
                    input.copyTo(output)
                    input.close()
                }
            }.getOrElse {
                return null
            }

            // The source file is deleted only after the copy finished without an exception.
            originFile.delete()

            // Clearing first makes the update change only IS_PENDING.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, false)
            context.contentResolver.update(uri, values, null, null)

            val videoPath = getPathFromUri(context, uri)
            return FileInfo(fileName, videoPath)
        } else {
            val file = File(
                Environment.getExternalStorageDirectory().toString(),
                Environment.DIRECTORY_MOVIES + "/" + appName
            )
            if (!file.exists()) {
                file.mkdirs()
            }

            val targetFile = File(file, fileName)

            // The inline lambda returns FileInfo straight from saveVideo on success; a caught
            // exception falls through to return null.
            runCatching {
                FileOutputStream(targetFile).use { output ->
                    val input = FileInputStream(originFile)
                    input.copyTo(output)
                    input.close()
                }

                // Indexing is requested both by broadcast and by scanFile; the scan callback goes
                // to an empty handler.
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(targetFile)))
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(targetFile.absolutePath),
                    arrayOf("video/mp4")
                ) { path, uri -> onVideoScanned(path, uri) }
                return FileInfo(fileName, targetFile.absolutePath)
            }
            return null
        }
    }

    /**
     * The bitmap is recycled after it is compressed, so callers must not use it after this call.
     */
    fun saveImage(context: Context, bitmap: Bitmap): Boolean {
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        val fileName = "${System.currentTimeMillis()}.jpg"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/" + appName
            )
            values.put(MediaStore.MediaColumns.IS_PENDING, true)
            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            ) ?: return false

            // Exceptions in this Q branch are not caught here and propagate to the caller.
            context.contentResolver.openOutputStream(uri).use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
                bitmap.recycle()
            }

            // values still holds every earlier column, so this update rewrites them all along with
            // IS_PENDING false.
            values.put(MediaStore.MediaColumns.IS_PENDING, false)
            context.contentResolver.update(uri, values, null, null)
        } else {
            val file = File(
                Environment.getExternalStorageDirectory().toString(),
                Environment.DIRECTORY_PICTURES + "/" + appName
            )
            if (!file.exists()) {
                file.mkdirs()
            }
            val targetFile = File(file, fileName)

            // Any exception while writing or scanning is printed and makes the method return
            // false.
            runCatching {
                FileOutputStream(targetFile).use { output ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
                    bitmap.recycle()
                }
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(targetFile)))
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(targetFile.absolutePath),
                    arrayOf("image/jpeg")
                ) { path, uri -> onImageScanned(path, uri) }
            }.onFailure {
                it.printStackTrace()
                return false
            }
        }
        return true
    }

    /**
     * Empty completion handler for image scans started by saveImage.
     */
    private fun onImageScanned(path: String?, uri: Uri?) {
    }

    /**
     * Empty completion handler for video scans started by saveVideo.
     */
    private fun onVideoScanned(path: String?, uri: Uri?) {
    }

}
