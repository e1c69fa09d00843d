/*
 * Downloads a URL synchronously with OkHttp and streams the body in 4 KB chunks into a file inside
 * a directory it prepares first. The result is reported twice: through the listener and as the
 * return value, which is the absolute path on success and null otherwise. One shared instance
 * comes from the companion object, and the HTTP client comes from a shared provider.
 */
package app.hotfix.util

import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class FileDownloader private constructor() {

    /**
     * Both callbacks run on the thread that called download, before it returns. Neither fires when
     * the response has no body.
     */
    interface DownloadListener {
        fun onDownloadSuccess(path:String)
        fun onDownloadFailed()
    }

    private val httpClient = OkHttpProvider.INSTANCE.getOkHttpClient()

    /**
     * @return downloaded file path
     */
    fun download(url:String,saveDir:String,saveFile:String,listener:DownloadListener):String?{

        var inputStream:InputStream? = null
        var fileOutputStream:FileOutputStream? = null
        var downloadedFile:File? = null
        try {
            val request = Request.Builder().url(url).build()
            // execute() blocks until the response arrives, so download must run off the main
            // thread.
            val response = httpClient.newCall(request).execute()
            // A non-2xx status closes the response and throws, so the catch block reports the
            // failure.
            if (!response.isSuccessful) {
                response.close()
                throw IOException("download failed, code=${response.code()}")
            }
            val buffer = ByteArray(1024*4)
            val saveFilePath = ensureDir(saveDir)
            val body = response.body() ?: return null
            inputStream = body.byteStream()
            val length = body.contentLength()
            Logger.logWarn("DownloadUtil","download() -> total=$length")
            downloadedFile = File(saveFilePath,saveFile)
            fileOutputStream = FileOutputStream(downloadedFile)
            var len = 0
            // read returns the number of bytes filled, or -1 at end of stream. apply stores that
            // count in len, so only the filled part of the buffer is written.
            while ((inputStream.read(buffer).apply { len = this })!=-1){
                fileOutputStream.write(buffer,0,len)
            }
            fileOutputStream.flush()
            listener.onDownloadSuccess(downloadedFile.absolutePath)
        } catch (e:Exception){
            Logger.logError("DownloadUtil","downloadFailed() -> e=${e.message}")
            // Clearing the reference makes the method return null after any failure, even when
            // part of the file was already written.
            downloadedFile = null
            listener.onDownloadFailed()
        } finally {
            try {
                inputStream?.close()
                fileOutputStream?.close()
            } catch (e:Exception){}
        }
        return downloadedFile?.absolutePath
    }

    private fun ensureDir(absFilePath:String):String{
        val saveDir = File(absFilePath)
        val created = saveDir.mkdirs()
        if (!created){
            saveDir.createNewFile()
        }
        return saveDir.absolutePath
    }

    companion object {
        private var instance:FileDownloader? = null
        fun getInstance():FileDownloader?{
            if (instance==null){
                instance = FileDownloader()
            }
            return instance
        }
    }

}
