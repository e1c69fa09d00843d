/*
 * Exposes loading and toast controls to web pages as JavascriptInterface methods of a plugin. Each
 * method reads optional fields from the JSON params, hands the UI work to
 * MainThreadUtil.runOnMainThread, and then answers through the callback. Full-screen loading goes
 * to a LoadingStateView found in the hosting activity. Every other display goes through the shared
 * ToastUtils instance, where a new popup replaces the current one.
 */
package app.load.bridge

import android.webkit.JavascriptInterface
import app.info.MainThreadUtil
import app.info.ResultFactory
import app.load.toast.ToastUtils
import app.load.toast.view.ToastPosition
import com.google.gson.JsonObject
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.library.view.LoadingStateView
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin

class LoadJsApi : BasePlugin() {
    override fun getPluginName(): String {
        return "XSLoadApi"
    }
    /**
     * 关闭loading显示
     */
    @JavascriptInterface
    fun dismissFullLoading(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // The view is looked up again on every call. If the activity has no view with this id, the
        // ?. call skips hiding, and the caller is still told it succeeded.
        MainThreadUtil.runOnMainThread {
            mActivity.findViewById<LoadingStateView>(R.id.loadingLayout)?.hideLoading()
        }
        // Success is sent without waiting for the UI block, so it reports that the request was
        // passed on, not that the view changed.
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }
    /**
     * 关闭loading显示
     */
    @JavascriptInterface
    fun dismissLoading(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // ToastUtils.dismiss closes whatever popup is current, so this also closes an info, error,
        // success or positioned toast, not only a loading popup.
        MainThreadUtil.runOnMainThread { ToastUtils.getInstance().dismiss() }
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }
    /**
     * 错误提示
     * @param hint 提示语
     * @param duration 提示时长，默认3秒
     */
    @JavascriptInterface
    fun showError(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val hint = params.get("hint")?.asString
        // A missing duration becomes 0, which ToastUtils turns into its 3 second default. For
        // example, a missing duration gives 3000 ms and duration 5 gives 5000 ms.
        val duration = params.get("duration")?.asInt ?: 0
        // A hint that is absent or "" ends the call with a fail result, and no UI work is queued.
        if (hint.isNullOrEmpty()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，hint 为空"))
            return
        }
        MainThreadUtil.runOnMainThread { ToastUtils.getInstance().showError(mActivity, hint, duration) }
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }
    /**
     * 显示全屏loading
     */
    @JavascriptInterface
    fun showFullLoading(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // Unlike the toast methods, a missing hint is not an error here; the default text is used
        // instead.
        val hint = params.get("hint")?.asString ?: "加载中"
        MainThreadUtil.runOnMainThread {
            mActivity.findViewById<LoadingStateView>(R.id.loadingLayout)?.showLoading(hint=hint)
        }
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }
    /**
     * 标准提示
     * @param hint 提示语
     * @param duration 提示时长，默认3秒
     */
    @JavascriptInterface
    fun showInfo(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val hint = params.get("hint")?.asString
        // Duration follows the same rule as in showError: missing or 0 means 3 seconds.
        val duration = params.get("duration")?.asInt?:0
        if (hint.isNullOrEmpty()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，hint 为空"))
            return
        }
        MainThreadUtil.runOnMainThread { ToastUtils.getInstance().showInfo(mActivity, hint, duration) }
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }
    /**
     *  显示loading,需要手动隐藏
     * @param hint 提示语
     */
    @JavascriptInterface
    fun showLoading(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val hint = params.get("hint")?.asString ?: "加载中"
        // Loading has no timer; it stays until dismissLoading or the next toast closes it.
        MainThreadUtil.runOnMainThread { ToastUtils.getInstance().show(mActivity, hint) }
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }
    /**
     * 成功提示
     * @param hint 提示语
     * @param duration 提示时长，默认3秒
     */
    @JavascriptInterface
    fun showSuccess(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val hint = params.get("hint")?.asString
        // Missing or non-positive durations fall back to 3 seconds inside ToastUtils.
        val duration = params.get("duration")?.asInt?:0
        if (hint.isNullOrEmpty()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，hint 为空"))
            return
        }
        MainThreadUtil.runOnMainThread { ToastUtils.getInstance().showSuccess(mActivity, hint, duration) }
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }
    /**
     * 显示提示信息
     * @param hint 提示语
     * @param position 提示位置  默认居中 Top：顶部   Bottom：底部   Center：居中
     * @param duration 提示时长，默认3秒
     */
    @JavascriptInterface
    fun showToast(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val hint = params.get("hint")?.asString
        // The position is optional, and any value is accepted here; unknown values are resolved
        // below.
        val position = params.get("position")?.asString
        val duration = params.get("duration")?.asInt?:0
        if (hint.isNullOrEmpty()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，hint 为空"))
            return
        }
        // Matching is exact and case-sensitive. "Top" and "Bottom" pick those positions, while
        // "top", "", null or anything else falls to CENTER.
        val toastPosition = when {
            position == "Top" -> ToastPosition.TOP
            position == "Bottom" -> ToastPosition.BOTTOM
            else -> ToastPosition.CENTER
        }
        // showAt sets no icon, so this toast shows only the message, at the chosen position.
        MainThreadUtil.runOnMainThread { ToastUtils.getInstance().showAt(mActivity, hint, toastPosition, duration
        ) }
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }
}
