/*
 * Holds process-wide hotfix state for a Flutter app and decides whether the engine loads a patched
 * libapp.so. `init` records the package and application info and picks the server base address
 * from a stored flag. It then checks for the bundled library and derives the hotfix directories.
 * It resets patch prefs after an app update, resolves the installed patch and initializes
 * `HotFixEngine`. `start` runs later with the engine's shell args. It does nothing unless `init`
 * finished and set `started`; otherwise it adds an AOT library argument and the patch assets when
 * a usable patch exists. `buildParams` reads the lateinit fields set here, so `init` must have
 * completed first.
 */
package com.ixmeto.flutter.hotfix.internal

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.text.TextUtils
import app.flutter.hotfix.core.util.FileUtil
import app.hotfix.util.HotfixPrefs
import app.hotfix.util.Logger
import app.hotfix.util.ServerConfig
import app.hotfix.util.SystemUtil
import io.flutter.app.FlutterApplication
import io.flutter.embedding.engine.FlutterShellArgs
import java.io.File
import java.util.Arrays

internal object HotFixStarter {
    private val TAG = "XsHotFixStarter"

    /**
     * Assigned at the top of `init`, even in other processes or on repeat calls; the other
     * lateinit fields are set only once `init` passes its checks.
     */
    @SuppressLint("StaticFieldLeak")
    internal lateinit var flutterApp: FlutterApplication
    internal lateinit var packageInfo: PackageInfo
    internal lateinit var applicationInfo: ApplicationInfo

    internal lateinit var hotFixRootDir: String
    internal lateinit var hotFixDownloadDir: String
    internal lateinit var hotFixUpgradeDir: String
    /**
     * Path is nativeLibraryDir plus "/libapp.so"; the MD5 is not set here but computed lazily by
     * `buildParams`.
     */
    internal lateinit var baseLibAppSo: String
    internal lateinit var baseLibAppMD5: String
    /**
     * An empty string, not null, marks "no usable patch"; `start` treats a missing file or empty
     * MD5 as no patch.
     */
    var fixedLibAppSo: String? = null
        private set
    var fixedLibAppMD5: String? = null
        private set
    /**
     * Path of assets.apk inside the patch directory, or empty when that file is absent.
     */
    private var fixedLibAssets: String? = null

    // Picks up an installed patch, or clears the patch state when its libapp.so is missing.
    private fun resolveFixedLib() {
        val patchPath = HotfixPrefs.getPatchPath(flutterApp)
        if (patchPath.isNullOrEmpty()) {
            fixedLibAppSo = ""
            fixedLibAssets = ""
            fixedLibAppMD5 = ""
            HotfixPrefs.reset()
        } else {
            // For a patch path "p", this gives "p/lib/libapp.so".
            fixedLibAppSo = patchPath + File.separator + "lib" + File.separator + "libapp.so"
            if (FileUtil.exists(fixedLibAppSo)) {
                // The MD5 comes from prefs and is not recomputed from the file.
                fixedLibAppMD5 = HotfixPrefs.getSoMd5(flutterApp)
                fixedLibAssets = patchPath + File.separator + "assets.apk"
                if (!FileUtil.exists(fixedLibAssets)) fixedLibAssets = ""
            } else {
                fixedLibAppSo = ""
                fixedLibAssets = ""
                fixedLibAppMD5 = ""
                HotfixPrefs.reset()
            }
        }
    }


    /**
     * Volatile so `start`, which reads it without the lock, sees the value written by the
     * synchronized `init`.
     */
    @Volatile
    private var started = false

    @Synchronized
    fun init(app: FlutterApplication) {
        flutterApp = app
        // A repeat call or a non-main process only updates `flutterApp` and returns.
        if (!SystemUtil.isMainProcess(app) || started) return
        Logger.logWarn(TAG, "========== welcome to xs-hotfix ==========")

        packageInfo = flutterApp.packageManager.getPackageInfo(flutterApp.packageName, 0)

        val appInfo = SystemUtil.getAppInfo(app)
        // Returning here, or at the other early exits, leaves `started` false, so `start` later
        // does nothing.
        if (appInfo == null) {
            Logger.logError(TAG, "init() -> get application failed, exit!", true)
            return
        } else {
            applicationInfo = appInfo
        }

        // A true env flag selects the first server, false the second.
        ServerConfig.baseUrl = if (HotfixPrefs.getEnv(app)) {
            "https://hotfix-server.example/"
        }else{
            "https://hotfix-server-alt.example/"
        }
        baseLibAppSo = applicationInfo.nativeLibraryDir + File.separator + "libapp.so"
        if (!FileUtil.exists(baseLibAppSo)) {
            Logger.logError(TAG, "init() -> libapp.so not found!", true)
            return
        }

        hotFixRootDir = flutterApp.filesDir.absolutePath + File.separator + "hotfix"
        hotFixDownloadDir = hotFixRootDir + File.separator + "download"
        hotFixUpgradeDir = hotFixRootDir + File.separator + "upgrade"

        // Runs before `resolveFixedLib` because that method reads the patch path from the same
        // prefs that `reset` clears.
        if (packageInfo.lastUpdateTime != HotfixPrefs.getLastUpdateTime(flutterApp)) {
            Logger.logWarn(TAG, "init() -> app has been updated, clear patch info!")
            HotfixPrefs.setLastUpdateTime(flutterApp, packageInfo.lastUpdateTime)
            HotfixPrefs.reset()
        }

        resolveFixedLib()
        HotFixEngine.init(flutterApp)

        // Set last so `start` proceeds only after every step above succeeded.
        started = true
    }


    fun start(shellArgs: FlutterShellArgs) {
        if (!started || !SystemUtil.isMainProcess(flutterApp)) {
            Logger.logWarn(TAG, "start() -> not running in main process or not initialized, exit!")
            return
        }

        Logger.logWarn(
            TAG,
            "start() -> fixedLibAppSo=$fixedLibAppSo, fixedLibAssets=$fixedLibAssets, fixedLibAppMD5=$fixedLibAppMD5"
        )



        // Both the file and a recorded MD5 are required; a present file with an empty MD5 falls to
        // the else branch.
        if (FileUtil.exists(fixedLibAppSo) && !TextUtils.isEmpty(fixedLibAppMD5)) {
            // Makes the Flutter engine load the patched AOT library instead of the bundled one.
            val aotSharedLibPath = "--aot-shared-library-name=$fixedLibAppSo"
            shellArgs.add(aotSharedLibPath)

            if (FileUtil.exists(fixedLibAssets)) {
                // Patch assets are added only when the patched library is also used.
                SystemUtil.addPatchAssetPath(flutterApp, fixedLibAssets!!)
            }

            HotFixEngine.onForeground()
        } else {
            // With no patch loaded, the stored patch version is cleared to an empty string.
            HotfixPrefs.setPatchVersion(flutterApp, "")
        }
        Logger.logWarn(TAG, "start() -> shellArgs=" + Arrays.toString(shellArgs.toArray()))

    }

}
