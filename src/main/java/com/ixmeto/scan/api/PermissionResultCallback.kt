/*
 * Handles the storage permission result for a scan request: a grant starts the scan through
 * ScanApi with the saved options, and a refusal reports a failed result to the same callback.
 */
package com.ixmeto.scan.api

import app.info.ResultFactory
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.webview.callback.ResultCallback

/**
 * 存储权限结果回调：授权后开始扫码，否则返回失败结果。
 */
internal class PermissionResultCallback(
    private val scanApi: ScanApi,
    private val flashEnabled: Boolean,
    private val albumEnabled: Boolean,
    private val callBack: ResultCallback<BaseResult<Map<String, Any>>>,
) {
    fun onPermissionResult(granted: Boolean) {
        if (granted) {
            scanApi.startScan(flashEnabled, albumEnabled, callBack)
        } else {
            callBack.accept(ResultFactory.createFailResult("权限获取失败"))
        }
    }
}
