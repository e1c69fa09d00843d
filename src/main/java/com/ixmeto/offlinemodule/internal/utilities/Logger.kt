/*
 * Writes SDK messages to Logcat and writes warnings and errors to a text file, then posts that
 * file to a feedback endpoint. w and e pass a LogData to write, which sends it on writeChannel.
 * The one consumer started in init runs doWrite for each item in turn. doWrite appends the entry
 * to the live log file. At app start, on an error entry, or once the file passes 2 MiB, it calls
 * mv onto the upload file and launches doUpload. doUpload posts the upload file as a multipart
 * form and deletes it once the server answers code 200.
 */
package com.ixmeto.offlinemodule.internal.utilities

import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.ixmeto.offlinemodule.internal.api.httpClient
import com.ixmeto.offlinemodule.internal.appVersion
import com.ixmeto.offlinemodule.internal.applicationContext
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Logger
 */
internal object Logger {

    private const val TAG = "offline_module"

    /**
     * 2 MiB, that is 2,097,152 bytes; a larger log file is passed to mv and also starts an upload.
     */
    private const val MAX_BYTES = 1024 * 1024 * 2

    private const val CATCH_ERROR_UPLOAD = "catchErrorUpload"
    private const val APP_START_UPLOAD = "appStartUpload"

    private val NEW_LINE = System.getProperty("line.separator") ?: "\n"
    /**
     * One shared formatter, built on first use; only now() reads it, and now() is called only from
     * doWrite on the single consumer coroutine.
     */
    private val dateFormat by lazy(DateFormatFactory.instance)

    /**
     * Created with no capacity, so each send suspends until the consumer below takes the item.
     */
    internal val writeChannel = Channel<LogData>()

    //DebugUrl
    private const val FEEDBACK_DEBUG_URL = "https://feedback-debug.example/api/upload/addFeedback"

    //ReleaseUrl
    private const val FEEDBACK_RELEASE_URL = "https://feedback.example/api/upload/addFeedback"

    /**
     * Runs on first access to Logger. It queues the app-start entry, which writes a session header
     * and starts an upload. It then starts the only coroutine that drains writeChannel.
     */
    init {
        write(LogData(uploadType = APP_START_UPLOAD))
        ioScope().launch {
            // Entries are only written to disk once the user has agreed
            writeChannel.consumeEach { logItem ->
                if (SpUtil.grapeAgreement) {
                    // Items that arrive while grapeAgreement is false are consumed and dropped,
                    // not held for later.
                    doWrite(logItem)
                }
            }
        }
    }

    /**
     * Kept from shrinking so that Gson can fill code and message by reflection from the upload
     * response JSON.
     */
    @Keep
    @Suppress("PropertyName")
    data class LogUploadResult(@SerializedName("code") val code: Int, @SerializedName("message") val message: String)

    data class LogData(val content: String = "", val uploadType: String? = null)

    private fun doWrite(logItem: LogData) {
        val uploadType = logItem.uploadType

        var writer: FileWriter? = null
        try {
            val logFile = logFile()
            val uploadLogFile = uploadLogFile()
            // At app start, the previous session's log goes to mv before anything new is appended.
            if (uploadType == APP_START_UPLOAD) {
                //MV
                logFile.mv(uploadLogFile)
            }

            // Opened in append mode; each entry starts with a line separator instead of ending
            // with one.
            writer = FileWriter(logFile, true)
            if (uploadType == APP_START_UPLOAD) {
                writer.append("$NEW_LINE${now()} ===>   ^_^ Welcome use offline module library ^_^   <===")
                writer.append("$NEW_LINE${now()} SDK_INT: ${Build.VERSION.SDK_INT}, ${Build.BRAND}, ${Build.MODEL}, ${applicationContext.packageName}, v${appVersion}")
                writer.append("$NEW_LINE${now()} ==========================================================================")
            }
            writer.append("$NEW_LINE${now()} ${logItem.content}")

            writer.flush()
            writer.close()
            //Log.Error
            when {
                // Error entries and oversized files go to mv only after the entry is written, so
                // the entry that caused it is included.
                uploadType == CATCH_ERROR_UPLOAD -> {
                    //Mv
                    logFile.mv(uploadLogFile)
                }
                logFile.length() > MAX_BYTES -> {
                    //Mv
                    logFile.mv(uploadLogFile)
                }
            }

            // w passes no upload type, so its entries start an upload only through the size check;
            // e and the app-start entry always start one. The upload runs on its own coroutine, so
            // the consumer keeps draining the channel.
            if (uploadType?.isNotEmpty() == true || logFile.length() > MAX_BYTES) {
                //Uploading
                ioScope().launch {
                    doUpload(uploadType)
                }
            }


        } catch (ignored: Exception) {
            // Any failure while writing drops the entry without notice; closing is tried here
            // because the close above was skipped.
            try {
                writer?.flush()
                writer?.close()
            } catch (ignored: Exception) {
            }
        }
    }

    private fun doUpload(uploadType: String?) {
        val uploadLogFile = uploadLogFile()
        try {
            // Nothing is posted unless isLegalFile accepts the upload file.
            if (!uploadLogFile.isLegalFile()) {
                return
            }
            val requestBody = MultipartBody.Builder().run {
                setType(MultipartBody.FORM)
                // The uploaded part is named from the current time, down to the minute, with a
                // .txt suffix.
                addFormDataPart(
                    "feedbackFile",
                    "${SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.CHINA).format(Date())}.txt",
                    RequestBody.create(MediaType.parse("application/octet-stream"), uploadLogFile)
                )
                val packageName = applicationContext.packageName
                addFormDataPart("appId", packageName)
                // App-start uploads are labelled as normal logs; error uploads and size-triggered
                // uploads, whose type is null, are labelled as error logs.
                addFormDataPart(
                    "userId",
                    if (uploadType == APP_START_UPLOAD) "offline_module_normal_log" else "offline_module_error_log"
                )
                addFormDataPart("version", appVersion)
                build()
            }

            // The upload goes to the feedback_url setting where one points it elsewhere, else to the
            // debug endpoint from a debuggable (debug) build and to the release endpoint otherwise.
            val debuggable = applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            val request = Request.Builder()
                .url(SpUtil.getGrapeStringSetting("feedback_url") ?: if (debuggable) FEEDBACK_DEBUG_URL else FEEDBACK_RELEASE_URL)
                .post(requestBody)
                .build()
            // This is a blocking call, so doUpload only runs inside an ioScope coroutine.
            val response = httpClient.newCall(request).execute()
            d(
                "Logger",
                "uploadLogFile() -> response.isSuccessful=${response.isSuccessful}"
            )
            if (response.isSuccessful) {
                // A missing body gives Gson a null string, which yields null; the null check below
                // covers that case.
                val uploadResult = Gson()
                    .fromJson(response.body()?.string(), LogUploadResult::class.java)
                d(
                    "Logger",
                    "uploadLogFile() -> result=${uploadResult}"
                )
                //OK
                if (uploadResult != null && uploadResult.code == 200) {
                    // The file is deleted only when the JSON code is 200; after any other result
                    // or an exception, it stays on disk.
                    uploadLogFile.delete()
                }
            }
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
    }

    /**
     * Returns at once, because the send happens on a new coroutine; callers never wait for the
     * consumer.
     */
    private fun write(logData: LogData) {
        ioScope().launch {
            writeChannel.send(logData)
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String?) {
        if (msg == null) {
            return
        }
        Log.d("[$TAG][${Thread.currentThread().name}]@$tag", msg)
    }

    /**
     * Logs to Logcat and queues the same text for the file with no upload type.
     */
    @JvmStatic
    fun w(tag: String, msg: String?) {
        if (msg == null) {
            return
        }
        Log.w("[$TAG][${Thread.currentThread().name}]@$tag", msg)
        write(LogData("[$TAG][${Thread.currentThread().name}]@$tag: $msg"))
    }

    /**
     * Like w, but marks the entry CATCH_ERROR_UPLOAD, so the file goes to mv and is uploaded right
     * after writing.
     */
    @JvmStatic
    fun e(tag: String, msg: String?) {
        if (msg == null) {
            return
        }
        Log.e("[$TAG][${Thread.currentThread().name}]@$tag", msg)
        write(LogData("[$TAG][${Thread.currentThread().name}]@$tag: $msg", CATCH_ERROR_UPLOAD))
    }

    /**
     * Creates the log folder if it is missing; entries are appended to offline_module_log.txt.
     */
    private fun logFile(): File {
        val logFolder = File(LOG_ROOT_DIR)
        if (!logFolder.exists()) {
            logFolder.mkdirs()
        }
        return File(logFolder, "${TAG}_log.txt")
    }

    /**
     * Uses the same folder; offline_module_upload.txt is the file that doUpload sends and deletes.
     */
    private fun uploadLogFile(): File {
        val logFolder = File(LOG_ROOT_DIR)
        if (!logFolder.exists()) {
            logFolder.mkdirs()
        }
        return File(logFolder, "${TAG}_upload.txt")
    }


    private fun now(): String {
        return dateFormat.format(Date())
    }
}
