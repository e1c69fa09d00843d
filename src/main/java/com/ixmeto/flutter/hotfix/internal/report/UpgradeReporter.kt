/*
 * Posts a one-off upgrade report as JSON to the upgrade URL while a persisted pending flag is set.
 * The flag is cleared in memory and in HotfixPrefs once the server replies with code 200. The flag
 * is read from prefs when the object is first initialised, so HotFixStarter.flutterApp must be
 * ready before first use. reportUpgradeIfNeeded is the entry point and runs the request on the
 * calling thread. A failed or rejected report leaves the flag set, so a later call sends the
 * report again.
 */
package com.ixmeto.flutter.hotfix.internal.report

import app.hotfix.util.HotfixPrefs
import app.hotfix.util.Logger
import app.hotfix.util.OkHttpProvider
import app.hotfix.util.ServerConfig
import com.google.gson.Gson
import com.ixmeto.flutter.hotfix.internal.HotFixStarter
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * 上报 App 升级
 *
 */
object UpgradeReporter {

    /**
     * 待上报标志
     */
    @Volatile
    private var reportPending: Boolean = HotfixPrefs.getReportUpgradeFlag(HotFixStarter.flutterApp)

    /**
     * 上报完成
     */
    private fun markReported() {
        // The in-memory flag is cleared first, so later checks in this process skip the report;
        // the same false value is then persisted for future launches.
        reportPending = false
        HotfixPrefs.setReportUpgradeFlag(HotFixStarter.flutterApp, reportPending)
    }

    /**
     * 实际执行上报
     */
    private fun doReportUpgrade() {
        // This step and the JSON encoding run outside the try below, so exceptions thrown here
        // reach the caller.
        val reportData: ReportData = buildReportData()
        val gson: Gson = Gson()
        val json: String = gson.toJson(reportData)
        Logger.logWarn("UpgradeReporter", "doReportUpgrade() -> reportData=$json")
        val requestBody: RequestBody = RequestBody.create(
            MediaType.parse("application/json;charset=UTF-8"), json
        )
        val request: Request = Request.Builder()
            .url(ServerConfig.upgradeUrl)
            .post(requestBody)
            .build()
        val call = OkHttpProvider.INSTANCE.getOkHttpClient().newCall(request)
        try {
            // Blocks until the server answers; network and parsing errors are only logged by the
            // catch below.
            val response: Response = call.execute()
            Logger.logWarn(
                "UpgradeReporter",
                "doReportUpgrade() -> response.isSuccessful=" + response.isSuccessful
            )
            if (response.isSuccessful) {
                // A null body yields a null result, so the code check fails and the flag stays
                // pending.
                val string: String? = response.body()?.string()
                val upgradeReportResult: UpgradeReportResult? =
                    gson.fromJson(string, UpgradeReportResult::class.java)
                Logger.logWarn("UpgradeReporter", "doReportUpgrade() -> result=$upgradeReportResult")
                if (upgradeReportResult?.code == 200) {
                    markReported()
                }
            }
        } catch (e: Exception) {
            Logger.logWarn("UpgradeReporter", "doReportUpgrade() -> e=" + e.message)
        }
    }

    /**
     * 是否需要上报
     */
    fun isReportPending(): Boolean {
        // The field is volatile, so a clear made by markReported on another thread is visible
        // here.
        return reportPending
    }

    fun reportUpgradeIfNeeded() {
        // Does nothing once the report is marked done; otherwise each call sends a new request.
        if (reportPending) {
            doReportUpgrade()
        }
    }
}
