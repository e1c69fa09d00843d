/*
 * Writes each message to Logcat under a tag and also keeps a timestamped in-memory copy that
 * getLogs can filter. readSystemLog instead captures the device's current Logcat output. The short
 * variants forward to the debug and error methods with the default tag.
 */
package app.info

import android.text.TextUtils
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * 安卓端日志实现类
 */
object XsLogger {

    /**
     * Shared by all threads; a single add or remove locks the list, but iterating it needs an
     * explicit synchronized block.
     */
    private val logList = Collections.synchronizedList(mutableListOf<LogEntry>())

    @JvmStatic
    fun logDebug(message: String, tag: String = "XsWebViewPlugin") {
        Log.d(tag, message)
        addLog(message, LogLevel.DEBUG)
    }

    @JvmStatic
    fun logError(message: String, tag: String = "XsWebViewPlugin") {
        Log.e(tag, message)
        addLog(message, LogLevel.ERROR)
    }

    @JvmStatic
    fun logInfo(message: String, tag: String = "XsWebViewPlugin") {
        Log.i(tag, message)
        addLog(message, LogLevel.INFO)
    }

    @JvmStatic
    fun logWarn(message: String, tag: String = "XsWebViewPlugin") {
        Log.w(tag, message)
        addLog(message, LogLevel.WARN)
    }

    private fun addLog(message: String, level: LogLevel) {
        // The oldest entry is dropped first, so the list tops out at 1001: at 1001 entries one is
        // removed and one is added.
        if (logList.size > 1000) {
            logList.removeAt(0)
        }
        // Prefixes the message with a millisecond timestamp in the device's default time zone.
        val timeStamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date())
        logList.add(LogEntry("$timeStamp:  $message", level))
    }

    fun readSystemLog(filter: String = ""): ArrayList<LogEntry> {
        try {
            val logs = ArrayList<LogEntry>()
            val process = Runtime.getRuntime().exec("logcat -d -v threadtime *:I")
            val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String? = null
            while (bufferedReader.readLine()?.also { line = it } != null) {
                // Every captured line is stored as DEBUG, whatever its Logcat level.
                logs.add(LogEntry(line ?: "", LogLevel.DEBUG))
            }
            if (TextUtils.isEmpty(filter)) {
                return logs
            } else {
                val list = ArrayList<LogEntry>()
                for (item in logs) {
                    if (item.message.lowercase(Locale.ROOT).contains(filter.lowercase(Locale.ROOT))) {
                        list.add(item)
                    }
                }
                return list
            }
        } catch (e: Exception) {
            logError("System Log Error:$e")
            return ArrayList()
        }
    }

    fun getLogs(filter: String = ""): List<LogEntry> {
        return if (TextUtils.isEmpty(filter)) {
            // With no filter, returns the live shared list itself, which later log calls keep
            // changing.
            return logList
        } else {
            // Iterating a synchronized list needs its lock, or a log call on another thread throws.
            val list = synchronized(logList) {
                logList.filter {
                    it.message.lowercase(Locale.ROOT).contains(filter.lowercase(Locale.ROOT))
                }
            }
            return list
        }
    }

    @JvmStatic
    fun logInfoShort(message: String) {
        // Logs at debug level, not info.
        this.logDebug(message)
    }

    @JvmStatic
    fun logErrorShort(message: String) {
        this.logError(message)
    }
}
