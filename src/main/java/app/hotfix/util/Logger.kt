/*
 * Logs to logcat and, for warnings and errors, also appends a timestamped line to a rolling file
 * on a background thread of its own. logWarn and logError post the tagged text to LogHandler. Its
 * handleMessage picks the current log_N.txt under filesDir/hotfix/logger and appends the line.
 * When the message asks to upload now, it also adds the pending plugin data and passes the file to
 * LogReporter. Debug lines never reach the file.
 */
package app.hotfix.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import hotfix.channel.XsHotfixPlugin
import com.ixmeto.flutter.hotfix.internal.HotFixStarter
import com.ixmeto.flutter.hotfix.internal.report.LogReporter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger {

    private var enabled = true

    val lineSeparator = System.getProperty("line.separator")?:"\n"
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside handleMessage, which runs on the
     * single handler thread.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.CHINA)

    /**
     * The thread starts the first time Logger is used, and all file writes then run one at a time,
     * in the order they were posted.
     */
    private val handler = run {
        val handlerThread = HandlerThread("Logger")
        handlerThread.start()
        LogHandler(handlerThread.looper)
    }

    @JvmStatic
    fun logDebug(tag:String,msg:String?){
        msg?:return
        Log.d("XsHotfix@$tag",msg)
    }

    @JvmStatic
    fun logWarn(tag:String,msg:String?,uploadNow:Boolean = false){
        msg?:return
        Log.w("XsHotfix@$tag",msg)
        if (enabled) {
            // what is 1 for an immediate upload and 0 for a plain append; obj carries the tagged
            // line that handleMessage casts back to String.
            val message = handler.obtainMessage(if (uploadNow) 1 else 0, "XsHotfix@$tag: $msg")
            handler.sendMessage(message)
        }
    }

    @JvmStatic
    fun logError(tag:String,msg:String?,uploadNow:Boolean = false){
        msg?:return
        Log.e("XsHotfix@$tag",msg)
        if (enabled) {
            val message = handler.obtainMessage(if (uploadNow) 1 else 0, "XsHotfix@$tag: $msg")
            handler.sendMessage(message)
        }
    }

    class LogHandler(looper:Looper):Handler(looper){

        // 取第一个不存在的 log_N.txt；若上一个文件未满 1MB 则继续追加到上一个文件
        private fun getLogFile():File{

            var file : File? = null
            var lastFile : File? = null
            val logDirPath = HotFixStarter.flutterApp.filesDir.absolutePath + File.separator + "hotfix" + File.separator + "logger"
            val logDir = File(logDirPath)
            if (!logDir.exists()) {
                logDir.mkdirs()
            }
            var i = 0
            // Trace: with log_0 and log_1 present, the loop stops at i=2, with file=log_2 and
            // lastFile=log_1.
            do {
                lastFile = file
                val logName = "log_${i++}.txt"
                file = File(logDir,logName)
            } while (file!!.exists())

            // If that last file is under 1 MB, the line goes there. At 1 MB or more, it is deleted
            // and the first free name is used instead.
            lastFile?.let {
                if (it.length() >= 1024*1024){
                    it.delete()
                } else {
                    file = it
                }
            }

            return file!!
        }

        override fun handleMessage(msg: Message) {

            var fileWriter: FileWriter? = null

            try {
                val logContent = msg.obj as String
                val file = getLogFile()

                fileWriter = FileWriter(file, true)
                fileWriter.append(lineSeparator+dateFormat.format(Date())+" "+logContent)

                // The extra info line is written only for upload-now messages, and only while
                // pendingData is set.
                if (msg.what==1&&XsHotfixPlugin.pendingData!=null) {
                    fileWriter.append(lineSeparator+dateFormat.format(Date())+"extraInfo: "+XsHotfixPlugin.pendingData)
                }
                fileWriter.flush()
                fileWriter.close()

                // The upload starts after the writer is closed, so the file it sends already holds
                // the new line.
                if (msg.what==1){
                    LogReporter.uploadLogFile(file)
                }

            } catch (e:Exception){
                // A failed write is dropped silently; this block only tries to release the writer.
                try {
                    fileWriter?.flush()
                    fileWriter?.close()
                } catch (e:Exception){

                }
            }

        }

    }

}
