/*
 * Opens a URL through a system app chooser, first rejecting blank input and URLs no installed
 * activity can handle, each with a toast.
 */
package app.info

import android.content.Context
import android.content.Intent
import android.net.Uri

object BrowserLauncher {

    fun openInBrowser(context: Context, url: String?) {
        if (url.isNullOrBlank()) {
            XsLogger.logError("openWithSystemBrowser error: url is null!!")
            ToastUtil.showToast(context, "打开浏览器失败，地址为空")
            return
        }

        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)

        // 检查是否有可以响应该 Intent 的应用
        val check = context.packageManager?.resolveActivity(intent, 0) ?: null
        // resolveActivity gives null when no app handles the VIEW intent, so the chooser only
        // starts when at least one handler exists.
        if (check == null) {
            ToastUtil.showToast(context, "地址错误")
            return
        }

        // 弹出选择浏览器的系统弹框
        val chooser = Intent.createChooser(intent, "请选择浏览器")
        context.startActivity(chooser)
    }
}
