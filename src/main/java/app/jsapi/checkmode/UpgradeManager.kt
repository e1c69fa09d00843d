/*
 * Checks a release server for a newer build of the app, asks the user through a dialog, then
 * downloads and installs the package. checkUpgrade posts the app id and version and parses the
 * reply into UpgradeResp. It compares versions with isNewerVersion and posts showUpgradeDialog to
 * the main thread, unless the user already declined that exact version and the update is not
 * forced. The dialog either opens a distribution link in another app or drives downloadApk, whose
 * progress and result update the dialog before the renamed package goes to installApk. The
 * upgradeInProgress flag, set when a dialog opens and cleared on dismiss, keeps dialogs from
 * stacking, and the declined version pair persists in PrefsStore.
 */
package app.jsapi.checkmode

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.core.content.FileProvider
import app.info.FileDownloader
import app.info.JsonUtils
import app.info.MainThreadUtil
import app.info.PackageInfoHelper
import app.info.PrefsStore
import app.info.ToastUtil
import app.common.ui.BaseActivity
import com.blankj.utilcode.util.AppUtils
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ixmeto.base.entity.UpgradeResp
import com.ixmeto.library.view.XsDialog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException

object UpgradeManager {
    /**
     * downloadApk adapts FileDownloader's callback into this interface, and the dialog in
     * showUpgradeDialog implements it to toggle its buttons, show progress and start installation.
     */
    private interface DownloadCallback {
        fun onError(error: String)

        fun onDownloadSuccess(path: String)

        fun onProgress(progress: Int)
    }

    /**
     * True from the moment an upgrade dialog is shown until it is dismissed; checkUpgrade and
     * showUpgradeDialog both return early while it is set, so a second dialog is not opened while
     * one is up.
     */
    private var upgradeInProgress = false

    /**
     * A version counts as declined only when both incoming strings and both stored strings are
     * non-empty and each pair matches; e.g. stored 12/1.4.0 against incoming 12/1.4.0 gives true,
     * while after a user-started check stores an empty pair nothing counts as declined.
     */
    private fun isVersionCancelled(shortVersion: String, version: String): Boolean {
        val cancelShortVersion = PrefsStore.getString(KEY_CANCEL_SHORT_VERSION)
        val cancelVersion = PrefsStore.getString(KEY_CANCEL_LONG_VERSION)
        return (!TextUtils.isEmpty(shortVersion) && !TextUtils.isEmpty(version)
                && !TextUtils.isEmpty(cancelShortVersion) && !TextUtils.isEmpty(cancelVersion)
                && TextUtils.equals(shortVersion, cancelShortVersion) && TextUtils.equals(
            version,
            cancelVersion
        ))
    }

    // Remembers the version the user declined, so it is not offered again.
    private fun saveCancelVersions(shortVersion: String, version: String) {
        PrefsStore.putString(
            KEY_CANCEL_SHORT_VERSION,
            shortVersion
        )
        PrefsStore.putString(
            KEY_CANCEL_LONG_VERSION,
            version
        )
    }

    /**
     * Preference keys for the declined version pair, read by isVersionCancelled and written by
     * saveCancelVersions.
     */
    private const val KEY_CANCEL_SHORT_VERSION = "key_cancel_short_version"
    private const val KEY_CANCEL_LONG_VERSION = "key_cancel_long_version"

    // Compares the version code first, then the version name part by part.
    private fun isNewerVersion(
        localVerCode: String?,
        localVerName: String?,
        remoteVerCode: String?,
        remoteVerName: String?
    ): Boolean {
        // Missing remote or local data means no upgrade is offered.
        if (TextUtils.isEmpty(remoteVerCode) || TextUtils.isEmpty(remoteVerName)) {
            return false
        }
        if (TextUtils.isEmpty(localVerCode) || TextUtils.isEmpty(localVerName)) {
            return false
        }
        // A higher remote code wins outright, e.g. remote 13 over local 12, whatever the names
        // say; an equal or lower code falls through to the name comparison.
        if (remoteVerCode!!.toInt() > localVerCode!!.toInt()) {
            return true
        }
        // Names are split on dots and missing parts count as 0, so 2.1 reads as 2.1.0.
        val localVerNames = localVerName!!.split('.')
        val localMajorVersion = localVerNames.getOrNull(0)?.toInt() ?: 0
        val localMinorVersion = localVerNames.getOrNull(1)?.toInt() ?: 0
        val localPatchVersion = localVerNames.getOrNull(2)?.toInt() ?: 0
        val remoteVerNames = remoteVerName?.split('.') ?: emptyList()
        val remoteMajorVersion = remoteVerNames.getOrNull(0)?.toInt() ?: 0
        val remoteMinorVersion = remoteVerNames.getOrNull(1)?.toInt() ?: 0
        val remotePatchVersion = remoteVerNames.getOrNull(2)?.toInt() ?: 0
        // Trace: local 1.4.2 against remote 1.5.0 returns true at the minor step; against remote
        // 1.4.2 every part is equal, so the result is false.
        if (remoteMajorVersion > localMajorVersion) {
            return true
        }
        if (remoteMajorVersion == localMajorVersion) {
            if (remoteMinorVersion > localMinorVersion) {
                return true
            }
            return remoteMinorVersion == localMinorVersion && remotePatchVersion > localPatchVersion
        }

        return false
    }

    fun checkUpgrade(
        mActivity: BaseActivity,
        appId: String,
        grayParams: JsonObject,
        initiative: Boolean,
        mode: CheckMode
    ) {
        // A check the user started clears the declined pair, so a previously dismissed version is
        // offered again.
        if (initiative) {
            saveCancelVersions("", "")
        }

        // No new request is sent while an upgrade dialog is open.
        if (upgradeInProgress) {
            return
        }

        val checkUrl: String

        if (mode == CheckMode.MELONS) {
            checkUrl = ""
        } else {
            // Other modes use the server URL saved under grape_setting/qt_server_url, falling back
            // to the built-in host when nothing is stored; the endpoint path is appended as-is.
            var selectedServerUrl =
                PrefsStore.getValue("grape_setting", "qt_server_url")?.toString()

            if (TextUtils.isEmpty(selectedServerUrl)) {
                selectedServerUrl = "https://updates.example/"
            }
            checkUrl = selectedServerUrl + "application/app/getReleasesAppVersion"

        }

        // These properties are added to the caller's grayParams object itself, and the whole
        // object becomes the JSON request body.
        grayParams.addProperty("appId", appId)
        grayParams.addProperty("appVersion", AppUtils.getAppVersionName())

        val body = grayParams.toString()
        FileDownloader.postJson(
            emptyMap(),
            JSONObject(body),
            "$checkUrl?appId=$appId",
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Failure toasts appear only for user-started checks; background checks stay
                    // silent.
                    if (initiative) {
                        ToastUtil.show(
                            mActivity,
                            ""
                        )
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // A non-200 HTTP status stops here; the body's own code field is checked
                    // separately below.
                    if (response.code() != 200) {
                        if (initiative) {
                            ToastUtil.show(mActivity, response.message())
                        }
                        return
                    }


                    val s = response.body()?.string()
                    if (s != null) {
                        // TypeToken carries the nullable UpgradeResp type to the JSON parser.
                        val type = object : TypeToken<UpgradeResp?>() {}.type
                        val resp =
                            JsonUtils.fromJson(
                                s,
                                type
                            ) as UpgradeResp?
                        if (resp != null) {
                            // The installed build's version code and name come from
                            // PackageInfoHelper and are compared with shortVersion as the code and
                            // version as the name.
                            if (resp.code == 200 && isNewerVersion(
                                    PackageInfoHelper.getVersionCode(mActivity).toString(),
                                    PackageInfoHelper.getVersionName(mActivity),
                                    resp.data.shortVersion,
                                    resp.data.version
                                )
                            ) {
                                // A forced update is shown even if the user declined that version
                                // before.
                                if (resp.data.forceUpdate == true || !isVersionCancelled(
                                        resp.data.shortVersion ?: "",
                                        resp.data.version ?: ""
                                    )
                                ) {
                                    // The dialog is posted to the main thread because Android
                                    // views must be built there.
                                    MainThreadUtil.runOnMainThread {
                                        showUpgradeDialog(mActivity, resp)
                                    }
                                }
                            } else {
                                // Reached for a body code other than 200 or for a version that is
                                // not newer.
                                if (initiative) {
                                    ToastUtil.show(mActivity, "当前已是最新版本")
                                }
                            }
                        }
                    }
                }
            })
    }

    private fun showUpgradeDialog(
        activity: BaseActivity,
        resp: UpgradeResp
    ) {
        // Guards against two posted dialogs, e.g. from overlapping checks whose responses both
        // arrive before the first dialog closes.
        if (upgradeInProgress) {
            return
        }
        upgradeInProgress = true

        val builder =
            XsDialog.Builder(
                activity
            )
        builder.setTitle("")

        builder.setContent(resp.data.changeLog ?: "")
        builder.setCancelable(false)
        builder.setConfirmEnabled(resp.data.forceUpdate ?: false)
        // Declining stores this version, so later background checks skip it unless it is forced.
        builder.setOnCancelListener { dialog: XsDialog ->
            saveCancelVersions(
                resp.data.shortVersion ?: "",
                resp.data.version ?: ""
            )
            dialog.dismiss()
        }
        builder.setOnConfirmListener { dialog: XsDialog ->
            run {
                // With no direct package URL, the distribution link is opened in whatever app
                // handles ACTION_VIEW; with neither, the user is told and the dialog closes.
                if (TextUtils.isEmpty(resp.data.downloadPath)) {
                    if (TextUtils.isEmpty(resp.data.appDistributionLink)) {
                        ToastUtil.show(
                            activity,
                            "下载地址与分发地址均为空，请重试"
                        )
                        dialog.dismiss()
                        return@setOnConfirmListener
                    }

                    val uri = Uri.parse(resp.data.appDistributionLink)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    activity.startActivity(intent)
                } else {
                    // Both buttons stay disabled during the download so it cannot be restarted
                    // midway; each callback below re-enables them.
                    dialog.setConfirmEnabled(false)
                    dialog.setCancelEnabled(false)
                    val externalDir =
                        activity.getExternalFilesDir("")?.absolutePath ?: ""
                    ToastUtil.show(
                        activity,
                        ""
                    )
                    downloadApk(
                        activity,
                        resp.data.downloadPath!!,
                        externalDir,
                        object : DownloadCallback {
                            override fun onError(error: String) {
                                dialog.setConfirmEnabled(true)
                                dialog.setCancelEnabled(true)
                                ToastUtil.show(
                                    activity,
                                    error
                                )
                            }

                            override fun onDownloadSuccess(path: String) {
                                dialog.setConfirmEnabled(true)
                                dialog.setCancelEnabled(true)
                                ToastUtil.show(
                                    activity,
                                    "更新包已下载，正在跳转安装页"
                                )
                                // The downloaded file is renamed to a fixed new.apk in the same
                                // external files directory before installation; if the file is
                                // gone or the rename fails, the user gets an error instead.
                                val newPath = "$externalDir/new.apk"
                                if (File(path).exists() && File(path).renameTo(File(newPath))) {
                                    installApk(activity, newPath)
                                } else {
                                    ToastUtil.show(
                                        activity,
                                        "安装包不存在，请重试"
                                    )
                                }
                            }

                            override fun onProgress(progress: Int) {
                                dialog.setProgress(progress)
                            }
                        })
                }
            }
        }
        // Clearing the flag on dismissal lets later checks open a dialog again.
        builder.setOnDismissListener {
            upgradeInProgress = false
        }
        builder.show()
    }

    /**
     * Forwards FileDownloader's events one to one, turning its failure into a fixed user-facing
     * message.
     */
    private fun downloadApk(
        activity: BaseActivity, url: String, dir: String,
        callback: DownloadCallback
    ) {
        FileDownloader.download(
            activity,
            url,
            dir,
            object : FileDownloader.DownloadCallback {
                override fun onDownloadFailed() {
                    callback.onError("下载失败，请重试")
                }

                override fun onDownloadSuccess(path: String) {
                    callback.onDownloadSuccess(path)
                }

                override fun onDownloading(progress: Int) {
                    callback.onProgress(progress)
                }
            })
    }

    /**
     * Launches the system installer for the package; NEW_TASK is added because the context passed
     * in may not be an activity.
     */
    private fun installApk(context: Context, filePath: String) {
        val file = File(filePath)
        if (!file.exists()) {
            ToastUtil.show(context, "安装包不存在，请重试")
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From Android 7 a file URI handed to another app throws FileUriExposedException, so a
        // FileProvider content URI is used with a read grant; the packageName.fileprovider
        // authority must match a provider declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val contentUri: Uri =
                FileProvider.getUriForFile(
                    context,
                    context.packageName.toString() + ".fileprovider",
                    file
                )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(
                contentUri,
                "application/vnd.android.package-archive"
            )
        } else {
            // Older versions accept a plain file URI.
            intent.setDataAndType(
                Uri.fromFile(file),
                "application/vnd.android.package-archive"
            )
        }
        context.startActivity(intent)
    }
}
