/*
 * Exposes a scan method to JavaScript. It asks for camera permission, then storage permission, and
 * only then opens the scanner. The storage step goes through PermissionResultCallback, which calls
 * startScan. The scanner's returned text goes back to the caller as a success map.
 */
package com.ixmeto.scan.api

import android.webkit.JavascriptInterface
import app.info.MainThreadUtil
import app.info.ResultFactory
import app.permission.impl.CameraPermission
import app.permission.impl.WriteStoragePermission
import com.google.gson.JsonObject
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin

class ScanApi : BasePlugin() {
    override fun getPluginName() = "XSScanApi"

    @JavascriptInterface
    fun scan(params: JsonObject, callBack: ResultCallback<BaseResult<Map<String, Any>>>) {
        // A missing key defaults to true for both the flash and album options.
        val flashReserve = params.get("isFlashLight")?.asBoolean ?: true
        val albumSwitch = params.get("isPhotoAlbum")?.asBoolean ?: true

        // Storage is only requested after the camera is granted. A camera refusal returns a
        // failure without asking for storage.
        CameraPermission().requestPermission(activity) { cameraOk ->
            if (cameraOk) {
                WriteStoragePermission().requestPermission(
                    activity,
                    listener = PermissionResultCallback(
                        this,
                        flashReserve,
                        albumSwitch,
                        callBack
                    )::onPermissionResult
                )
            } else {
                callBack.accept(ResultFactory.createFailResult("权限获取失败"))
            }
        }
    }

    // 供 PermissionResultCallback 在授权后调用
    internal fun startScan(
        flashReserve: Boolean,
        albumSwitch: Boolean,
        callBack: ResultCallback<BaseResult<Map<String, Any>>>
    ) {
        // The scanner activity is started on the main thread because the permission callback may
        // arrive on another thread.
        MainThreadUtil.runOnMainThread {
            XsScanActivity.startScan(
                activity,
                6,
                ScanConfig(
                    flashReserve,
                    albumSwitch,
                    true,
                    true
                )
            ) { _, _, data ->
                val scanResult = data?.getStringExtra("key_scan_result") ?: ""
                // If no data comes back, the result is an empty string rather than a failure. For
                // example, a scan with no intent data returns {result=""}.
                val resultMap = HashMap<String, Any>()
                resultMap["result"] = scanResult
                callBack.accept(ResultFactory.createSuccessResult(resultMap))
            }
        }
    }
}
