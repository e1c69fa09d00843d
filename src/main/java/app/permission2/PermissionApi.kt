/*
 * Exposes one bridge call, under plugin name XSPermissionApi, that looks up a permission handler
 * for the given type string through PermissionFactory, asks it to request the permission on the
 * hosting activity, and reports success or a failure naming the type through the callback.
 */
package app.permission2

import android.webkit.JavascriptInterface
import app.info.ResultFactory
import app.permission.PermissionFactory
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin
import com.google.gson.JsonObject

class PermissionApi : BasePlugin() {
    override fun getPluginName(): String {
        return "XSPermissionApi"
    }

    @JavascriptInterface
    fun getPermission(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // A missing type becomes an empty string, so an absent type and an empty one both fail
        // here, before any factory lookup.
        val type = params.get("type")?.asString ?: ""
        if (type.isNullOrEmpty()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，type 为空"))
            return
        }
        val isSetting = params.get("isSetting")?.asBoolean ?: false
        val permission = PermissionFactory.createPermission(type)
        if (permission == null) {
            callBack.accept(ResultFactory.createFailResult("未知权限"))
            return
        }
        permission.requestPermission(activity, isSetting) {
            if (it) {
                callBack.accept(ResultFactory.createSuccessResult(Unit))
            } else {
                callBack.accept(ResultFactory.createFailResult("$type 权限获取失败"))
            }
        }
    }
}
