/*
 * Maps the page's key-value storage calls, under plugin name XSSpApi, onto PrefsStore. Each call
 * reads string fields from params and rejects the first missing or empty one with a failure that
 * names it. Only then does it touch PrefsStore and report success, so nothing is stored or removed
 * when validation fails.
 */
package app.storage

import android.webkit.JavascriptInterface
import app.info.PrefsStore
import app.info.ResultFactory
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin
import com.google.gson.JsonObject

/**
 * functionDesc:供h5按domain存取、删除和清空键值对
 */
class StorageApi : BasePlugin() {
    override fun getPluginName(): String {
        return "XSSpApi"
    }

    @JavascriptInterface
    fun setValue(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val domain = params.get("domain")?.asString
        val key = params.get("key")?.asString
        val value = params.get("value")?.asString
        // Checks run in the order domain, key, value, so {"key":"a"} fails on domain even though
        // value is missing too; an empty value is refused, so an empty string is never stored
        // here.
        if (domain.isNullOrEmpty()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，domain 为空"))
            return
        }
        if (key.isNullOrEmpty()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，key 为空"))
            return
        }
        if (value.isNullOrEmpty()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，value 为空"))
            return
        }
        PrefsStore.putValue(domain, key, value)
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }

    @JavascriptInterface
    fun getValue(params: JsonObject, callBack: ResultCallback<BaseResult<Any>>) {
        val domain = params.get("domain")?.asString
        val key = params.get("key")?.asString
        if (domain.isNullOrEmpty()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，domain 为空"))
            return
        }

        if (key.isNullOrEmpty()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，key 为空"))
            return
        }

        // An absent key comes back as {"value": ""}; since setValue refuses empty values, an empty
        // result never comes from a setValue write.
        val value = PrefsStore.getValue(domain, key)
        val data: HashMap<String, Any> = HashMap()
        data["value"] = value ?: ""
        callBack.accept(ResultFactory.createSuccessResult(data))
    }

    @JavascriptInterface
    fun clearValue(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val domain = params.get("domain")?.asString
        if (domain.isNullOrEmpty()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，domain 为空"))
            return
        }
        // Clears every key under the domain, so no key is needed.
        PrefsStore.clearDomain(domain)
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }

    @JavascriptInterface
    fun removeValue(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val domain = params.get("domain")?.asString
        val key = params.get("key")?.asString
        if (domain.isNullOrEmpty()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，domain 为空"))
            return
        }
        if (key.isNullOrEmpty()) {
            callBack.accept(ResultFactory.createFailResult("调用失败，key 为空"))
            return
        }
        // Removes only this one key; other keys in the domain stay.
        PrefsStore.removeKey(domain, key)
        callBack.accept(ResultFactory.createSuccessResult(Unit))
    }
}
