/*
 * Polls the server for a hot-fix patch and hands a verified download to PatchUpgrader. startCheck
 * limits unforced checks to one per five minutes. doCheckPatch posts the JSON-encoded parameters
 * and parses the reply into PatchCheckResult, and handleResult branches on data.status. On status
 * 1, downloadPatch reuses a cached zip named after its MD5 when the hash still matches, or else
 * starts a download whose DownloadListener re-hashes the file before calling tryUpgrade.
 * lastCheckTime is the only shared state, and every startCheck ends by asking DaemonService to
 * schedule the next run.
 */
package com.ixmeto.flutter.hotfix.internal.check

import app.hotfix.util.FileDownloader
import app.hotfix.util.HotfixPrefs
import app.hotfix.util.Logger
import app.hotfix.sdk.base.util.Md5Util
import app.hotfix.util.OkHttpProvider
import app.hotfix.util.ServerConfig
import com.google.gson.Gson
import com.ixmeto.flutter.hotfix.internal.DaemonService
import com.ixmeto.flutter.hotfix.internal.HotFixStarter
import com.ixmeto.flutter.hotfix.internal.upgrade.PatchUpgrader
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File

/**
 * 热修补丁检测
 */
internal object PatchChecker {

    @Volatile
    private var lastCheckTime: Long = 0L

    fun startCheck(force: Boolean) {
        try {
            // A forced call ignores the timer; an unforced call 200,000 ms after the last request
            // is skipped, while one after 300,001 ms runs.
            if (force) {
                doCheckPatch()
            } else if (System.currentTimeMillis() - lastCheckTime > 300_000) { //5分钟才检测一次补丁
                doCheckPatch()
            }
        } catch (e: Exception) {
            // Network and parsing exceptions are logged and swallowed so that the finally block
            // still runs.
            Logger.logError(TAG, "startCheck() -> exception=${e.message}")
        } finally {
            // Runs on every path, including throttled and failed checks, so polling never stops
            // after one attempt.
            DaemonService.scheduleCheck()
        }
    }

    private fun doCheckPatch() {
        val checkParams = buildParams()
        // A null from buildParams returns before lastCheckTime is touched, so the next unforced
        // call tries again at once.
        if (checkParams == null) {
            Logger.logDebug(TAG, "doCheckPatch() -> checkParams is null, do nothing!")
            return
        }
        //构建检测参数
        val jsonParams = Gson().toJson(checkParams)
        // The time is recorded before the request, so a failed or throwing request still counts
        // against the five-minute window.
        lastCheckTime = System.currentTimeMillis()
        //发起网络请求
        Logger.logDebug(TAG, "doCheckPatch() -> url=${ServerConfig.baseUrl}, params=$jsonParams")
        val mediaType = MediaType.parse("application/json;charset=UTF-8")
        val requestBody = RequestBody.create(mediaType, jsonParams)
        val request = Request.Builder()
            .url(ServerConfig.checkUrl)
            .post(requestBody)
            .build()
        // execute() blocks the calling thread until the server answers.
        val response = OkHttpProvider.INSTANCE.getOkHttpClient().newCall(request).execute()
        Logger.logDebug(TAG, "doCheckPatch() -> response.isSuccessful=${response.isSuccessful}")
        if (!response.isSuccessful) {
            return
        }
        //解析检测接口返回的结果
        val result = Gson().fromJson(response.body()?.string(), PatchCheckResult::class.java)
        Logger.logDebug(TAG, "doCheckPatch() -> result=$result")
        // A missing body makes fromJson return null, which ends the check here in the same way as
        // a non-200 code or absent data.
        if (result == null || result.code != 200 || result.data == null) {
            return
        }
        handleResult(result)
    }

    private fun handleResult(result: PatchCheckResult) {
        // Status values other than 0, -1 and 1 match no branch and do nothing.
        when (result.data?.status) {
            0 -> return  //不需要任何操作

            -1 -> {
                Logger.logWarn(TAG, "patch invalid, result=$result")
                HotfixPrefs.reset(false)
            }

            // The !! holds because doCheckPatch returned early when data was null.
            1 -> downloadPatch(result.data!!) //下载补丁
        }
    }

    private fun downloadPatch(data: Data) {
        //判断补丁是否已下载
        val downloadFileName = "${data.md5}.zip"
        val targetFile =
            File(HotFixStarter.hotFixDownloadDir + File.separator + downloadFileName)
        if (targetFile.exists()) {
            Logger.logDebug(TAG, "downloadPatch() -> patch already exist")
            val existFileMD5 = Md5Util.fileMd5(targetFile)
            // A cached file is used only if its hash still equals data.md5; otherwise it is
            // deleted and control falls through to a fresh download.
            if (existFileMD5 == data.md5) {
                Logger.logDebug(
                    TAG,
                    "downloadPatch() -> candidatePatch=${PatchUpgrader.currentPatchName}, downloadFileName=$downloadFileName"
                )
                // currentPatchName holds the zip name of the last successful install in this
                // process, so a match means this exact patch is already applied.
                if (PatchUpgrader.currentPatchName == downloadFileName) {
                    Logger.logWarn(TAG, "downloadPatch() -> patch already install! ignore")
                } else {
                    Logger.logWarn(TAG, "downloadPatch() -> install exist patch file")
                    PatchUpgrader.tryUpgrade(
                        targetFile.absolutePath,
                        data.desc,
                        data.patchCode,
                        data.silentUpgrade
                    )
                }
                return
            } else {
                Logger.logWarn(
                    TAG,
                    "downloadPatch() -> invalid existing file, delete it"
                )
                targetFile.delete()
            }
        }
        //补丁没下载过，下载到本地并触发更新
        data.url?.let {
            // If getInstance() returns null, the download is skipped without a log.
            FileDownloader.getInstance()?.download(
                it,
                HotFixStarter.hotFixDownloadDir,
                downloadFileName,
                DownloadListener(data)
            )
        }
    }

    private const val TAG = "PatchChecker"


    /**
     * 补丁下载回调
     */
    class DownloadListener(private val data: Data) : FileDownloader.DownloadListener {
        override fun onDownloadFailed() {
            Logger.logWarn(TAG, "onDownloadFailed()")
        }

        /**
         * Re-hashes the finished file; on a mismatch it installs nothing, and the cached-file
         * check in downloadPatch deletes the file on a later run.
         */
        override fun onDownloadSuccess(path: String) {
            //校验下载的文件是否正确
            val realMd5 = Md5Util.fileMd5ByPath(path)
            Logger.logWarn(
                TAG,
                "onDownloadSuccess() -> path=$path, md5=$realMd5, result.data.md5 = " + data.md5
            )

            if (realMd5 == data.md5) { //下载的md5一致
                //安装补丁
                PatchUpgrader.tryUpgrade(path, data.desc, data.patchCode, data.silentUpgrade)
            }
        }
    }
}
