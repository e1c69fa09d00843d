/*
 * Wraps one OkHttp client for JSON posts, generic requests, uploads and streamed downloads.
 * postJson and upload use the shared client with its 30 s connect and 60 s read and write
 * timeouts. request builds a client from it with a per-call timeout. download writes the response
 * body to a file and reports progress through DownloadCallback. Every call is asynchronous, and
 * results arrive only through the callback given to it.
 */
package app.info

import android.content.Context
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 网络请求、文件上传与下载。回调在 OkHttp 的线程上执行，界面操作由调用方切回主线程。
 */
object FileDownloader {

    /** 上传文件时文件部分的类型 */
    val mediaType: MediaType = MediaType.get("application/octet-stream")

    /**
     * Used by postJson and, in request, for methods other than GET; the body is the JSON text of
     * the object.
     */
    private val jsonType: MediaType = MediaType.get("application/json; charset=utf-8")

    /**
     * Built on first use. The clients derived in request with newBuilder share this one's
     * connection pool and dispatcher.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * download reports progress only when the percentage changes, then ends with onDownloadSuccess
     * or onDownloadFailed.
     */
    interface DownloadCallback {
        fun onDownloading(progress: Int)

        fun onDownloadSuccess(filePath: String)

        fun onDownloadFailed()
    }

    /** 以 JSON 为请求体 POST */
    fun postJson(headers: Map<String, String>, body: JSONObject, url: String, callback: Callback) {
        // header replaces any earlier value under the same name, so the map yields one value per
        // header.
        val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }
            .post(RequestBody.create(jsonType, body.toString()))
            .build()
        // enqueue runs the call on OkHttp's dispatcher threads; the callback receives the raw
        // Response and is responsible for closing it.
        client.newCall(request).enqueue(callback)
    }

    fun request(method: String, headers: Map<String, String>, params: JSONObject, url: String, callback: Callback) {
        // Delegates with a 30 second timeout: the same as the shared connect timeout, but shorter
        // than its 60 second read timeout.
        request(method, headers, params, url, 30, callback)
    }

    /** GET 时参数拼到查询串上，其他方法以 JSON 为请求体 */
    fun request(
        method: String,
        headers: Map<String, String>,
        params: JSONObject,
        url: String,
        timeoutSec: Int,
        callback: Callback
    ) {
        val builder = Request.Builder().apply { headers.forEach { (k, v) -> header(k, v) } }
        // OkHttp does not allow a body on GET, so the params travel as query parameters instead.
        if (method.equals("GET", ignoreCase = true)) {
            // HttpUrl.get throws IllegalArgumentException for a malformed URL, and that exception
            // reaches the caller, not the callback.
            val httpUrl = HttpUrl.get(url).newBuilder()
            // Each top-level key becomes one query parameter holding its value's toString, so
            // {"a":1,"b":[2]} gives a=1 and b=[2], URL-encoded.
            params.keys().forEach { httpUrl.addQueryParameter(it, params.opt(it)?.toString()) }
            builder.url(httpUrl.build()).get()
        } else {
            // Upper-casing lets callers pass "put" or "Delete"; every method except GET sends the
            // params as a JSON body.
            builder.url(url).method(method.uppercase(), RequestBody.create(jsonType, params.toString()))
        }
        // The derived client overrides only the connect and read timeouts, so the write timeout
        // stays at 60 seconds.
        client.newBuilder()
            .connectTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
            .readTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
            .build()
            .newCall(builder.build())
            .enqueue(callback)
    }

    /** POST 一个已组好的（通常是 multipart）请求体 */
    fun upload(context: Context, url: String, headers: Map<String, String>, body: RequestBody, callback: Callback) {
        // Like postJson, except the caller supplies the body, so the content type comes from that
        // RequestBody.
        val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }
            .post(body)
            .build()
        client.newCall(request).enqueue(callback)
    }

    /**
     * 下载到 dir 目录（相对路径放在应用缓存目录下），文件名取自 url，进度 0..100。
     */
    fun download(context: Context, url: String, dir: String, callback: DownloadCallback) {
        // A malformed or non-http URL fails here, on the caller's thread, before any network use.
        val request = try {
            Request.Builder().url(url).get().build()
        } catch (e: IllegalArgumentException) {
            XsLogger.logError("download bad url: $url")
            callback.onDownloadFailed()
            return
        }
        // A relative dir such as "apk" becomes cacheDir/apk; an absolute dir is used as given.
        val folder = File(dir).let { if (it.isAbsolute) it else File(context.cacheDir, dir) }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                XsLogger.logError("download failed: $url $e")
                callback.onDownloadFailed()
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body()
                // A non-2xx status or a missing body fails without creating any file, and closing
                // the response frees its connection.
                if (!response.isSuccessful || body == null) {
                    response.close()
                    callback.onDownloadFailed()
                    return
                }
                // The name is the last non-empty path segment, so a path /a/app.apk/ gives app.apk
                // and an empty path gives "download". An existing file with that name is
                // overwritten.
                val name = request.url().pathSegments().lastOrNull { it.isNotEmpty() } ?: "download"
                val file = File(folder, name)
                // Starting at -1 makes sure the first computed progress, even 0, is reported.
                var last = -1
                try {
                    folder.mkdirs()
                    val total = body.contentLength()
                    var done = 0L
                    body.byteStream().use { input ->
                        file.outputStream().use { out ->
                            val buf = ByteArray(8192)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                // Example: with total 1000 and done 250, progress is 25. An
                                // unknown length (-1) keeps it at 0 until the closing 100.
                                val progress = if (total > 0) (done * 100 / total).toInt() else 0
                                // Reporting only changes caps the calls at 101 for a known length,
                                // however many chunks arrive.
                                if (progress != last) {
                                    last = progress
                                    callback.onDownloading(progress)
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    // On a read or write error, the partial file is deleted before the failure is
                    // reported.
                    XsLogger.logError("download write failed: $url $e")
                    file.delete()
                    callback.onDownloadFailed()
                    return
                }
                // Sends a final 100 when the loop never reached it, as with an unknown length; the
                // success callback then gets the absolute path.
                if (last != 100) callback.onDownloading(100)
                callback.onDownloadSuccess(file.absolutePath)
            }
        })
    }
}
