/*
 * Coordinates the hotfix lifecycle on one worker thread. init stores the application, hooks screen
 * visibility and queues prepare(), which cleans directories, computes the base library MD5 and
 * then sets ready. Until ready, checkUpdate does nothing; after that, it queues a patch check,
 * followed by a pending upgrade report once onForeground has set resumed. DaemonService is started
 * on the first visible event and calls checkUpdate on network and scheduled triggers.
 */
package com.ixmeto.flutter.hotfix.internal

import android.annotation.SuppressLint
import android.text.TextUtils
import app.flutter.hotfix.common.util.FileUtil
import app.hotfix.util.HotfixPrefs
import app.hotfix.util.Logger
import app.flutter.hotfix.common.util.Md5Util
import app.hotfix.util.registerScreenListener
import com.ixmeto.flutter.hotfix.internal.check.PatchChecker
import com.ixmeto.flutter.hotfix.internal.report.UpgradeReporter
import io.flutter.app.FlutterApplication
import java.io.File
import java.util.concurrent.Executors

/**
 * 管理HotFix流程的线程调度和循环调度
 */
internal object HotFixEngine {
    /**
     * A single thread runs prepare(), checks and reports in submission order, so prepare() always
     * finishes before a queued check.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @SuppressLint("StaticFieldLeak")
    private lateinit var application: FlutterApplication

    /**
     * Volatile because prepare() writes it on the worker thread while checkUpdate reads it on the
     * calling threads.
     */
    @Volatile
    private var ready = false

    @Volatile
    private var resumed = false

    /**
     * Read and written only in the visibility listener, so this object starts the daemon on the
     * first visible event and never again.
     */
    private var daemonNotStarted = true

    fun init(application: FlutterApplication) {
        this.application = application
        this.application.registerScreenListener { isVisible ->
            Logger.logDebug("XsHotFixEngine", "visible change -> visible=$isVisible")
            if (isVisible) {
                // 只有第一次的时候需要启动守护进程
                if (daemonNotStarted) {
                    daemonNotStarted = false
                    DaemonService.startDaemon()
                }
                //启动更新检查
                checkUpdate(true)
            }
        }
        // Until this finishes, checkUpdate returns early; those calls are dropped, not queued.
        executor.execute { prepare() }
    }

    private fun prepare() {
        // Guards repeated runs, since each init call queues another prepare().
        if (ready) return
        //清除缓存
        FileUtil.clearDirectory(HotFixStarter.hotFixRootDir)
        FileUtil.clearDirectory(File(HotFixStarter.hotFixDownloadDir))
        //删除多余Patch目录
        if (TextUtils.isEmpty(HotFixStarter.fixedLibAppSo)) {
            //未使用Patch时直接清空Patch目录
            FileUtil.clearDirectory(File(HotFixStarter.hotFixUpgradeDir))
        } else {
            // For example, if the upgrade directory holds patch_a and patch_b and the stored path
            // is patch_b's absolute path, only patch_a is deleted; a missing directory makes
            // listFiles return null, and nothing is deleted.
            val currentPatchPath = HotfixPrefs.getPatchPath(HotFixStarter.flutterApp)
            File(HotFixStarter.hotFixUpgradeDir).listFiles()?.forEach {
                if (it.absolutePath != currentPatchPath) {
                    Logger.logWarn("XsHotFixEngine", "prepare() -> deleteDir: " + it.name)
                    FileUtil.deleteDirectory(it)
                }
            }
        }
        //计算MD5
        HotFixStarter.baseLibAppMD5 = Md5Util.md5(HotFixStarter.baseLibAppSo)
        Logger.logWarn(
            "XsHotFixEngine", "prepare() -> baseLibAppMD5=${HotFixStarter.baseLibAppMD5}"
                    + ", fixedLibAppMD5=${HotFixStarter.fixedLibAppMD5}"
        )
        // Set last so that any check passing the ready test sees the cleaned directories and
        // baseLibAppMD5.
        ready = true
    }

    //上报回调
    fun onForeground() {
        // Set before any report runs, so checkUpdate reports only after the app has reached the
        // foreground once.
        resumed = true
        if (UpgradeReporter.isReportPending()) {
            executor.execute { UpgradeReporter.reportUpgradeIfNeeded() }
        }
    }

    fun checkUpdate(isMonitor: Boolean) {
        if (!ready) {
            Logger.logDebug("XsHotFixEngine", "checkUpdate() -> XsHotFixEngine not ready!")
            return
        }
        //静默升级
        executor.execute {
            PatchChecker.startCheck(isMonitor)

            // Runs on the same worker after the check, so a report never overlaps a check.
            if (resumed && UpgradeReporter.isReportPending()) {
                UpgradeReporter.reportUpgradeIfNeeded()
            }
        }
    }
}
