/*
 * Exposes network functions to web pages as a WebView plugin: HTTP requests, the connection type,
 * the device IP address, and file download and upload. Each bridge method reads its arguments from
 * the JsonObject, checks the required fields, and answers through the ResultCallback with either a
 * fail result or a success result that wraps the data. Requests and uploads go through
 * FileDownloader with an OkHttp Callback, and their response bodies are parsed as generic JSON.
 * Download and upload show a loading dialog on the main thread through the plugin's activity and
 * dismiss it when the transfer ends.
 */
package app.webview.network

import android.webkit.JavascriptInterface
import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.library.view.MainThreadLoadingDialog
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin
import app.info.FileDownloader
import app.info.JsonUtils
import app.info.MainThreadUtil
import app.info.ResultFactory
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import org.json.JSONObject

class XSNetworkApi : BasePlugin() {

    @JavascriptInterface
    fun request(params: JsonObject, callBack: ResultCallback<BaseResult<Any>>) {
        val url = params.get("url")?.asString
        val method = params.get("method")?.asString ?: "POST"
        val header = params.get("headers")?.asJsonObject
        val parameter = params.get("params")?.asJsonObject
        // If fields are missing, method defaults to "POST" and timeout defaults to 30. For
        // example, {"url":"u","method":"GET"} is still sent as POST, because the check below is
        // case-sensitive.
        val timeout = params.get("timeout")?.asInt ?: 30

        if (url.isNullOrEmpty()){
            callBack.accept(ResultFactory.createFailResult("调用失败，url 为空"))
            return
        }

        // Only the exact value "Get" selects GET; anything else is sent as POST
        if (method == "Get"){
            // When no headers are given, header.toString() returns the text "null", and a null
            // parse result falls back to an empty map. When no params are given, JSONObject
            // receives "{}".
            FileDownloader.request("GET",
                JsonUtils.fromJson(header.toString(),object : TypeToken<Map<String, String>>() {}.type)?:emptyMap(),
                JSONObject(parameter?.toString() ?: "{}"), url,timeout,object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        callBack.accept(ResultFactory.createFailResult("请求失败：$e"))
                    }
                    override fun onResponse(call: Call, response: Response) {
                        // A response with no body becomes "". OkHttp calls onResponse for any HTTP
                        // status, so a 404 or 500 page still reaches the page as a success result
                        // holding the parsed body.
                        val json = response.body()?.string() ?: ""
                        callBack.accept(ResultFactory.createSuccessResult( JsonUtils.fromJson(json, object : TypeToken<Any?>() {}.type)))
                    }
                })
        } else {
            // This branch is taken for every method value other than "Get", such as "GET", "PUT"
            // or a missing value. It builds the same request as the GET branch, except for the
            // verb.
            FileDownloader.request("POST",
                JsonUtils.fromJson(header.toString(),object : TypeToken<Map<String, String>>() {}.type)?:emptyMap(),
                JSONObject(parameter?.toString() ?: "{}"), url,timeout,object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callBack.accept(ResultFactory.createFailResult("请求失败：$e"))
                }
                override fun onResponse(call: Call, response: Response) {
                    val json = response.body()?.string() ?: ""
                    callBack.accept(ResultFactory.createSuccessResult( JsonUtils.fromJson(json, object : TypeToken<Any?>() {}.type)))
                }
            })
        }
    }

    override fun getPluginName(): String {
        return "XSNetworkApi"
    }

    @JavascriptInterface
    fun getNetworkType(params: JsonObject,callBack: ResultCallback<BaseResult<Any>>) {
        val networkType = NetworkUtils.getNetworkType()
        val result = when (networkType) {
            NetworkUtils.NetworkType.NETWORK_NO -> "none"
            NetworkUtils.NetworkType.NETWORK_WIFI -> "wifi"
            // All mobile generations are reported as "cellular". Any other NetworkType, such as
            // ethernet or unknown, becomes "unknown". The page receives a map like
            // {"type":"wifi"}.
            NetworkUtils.NetworkType.NETWORK_2G, NetworkUtils.NetworkType.NETWORK_3G, NetworkUtils.NetworkType.NETWORK_4G, NetworkUtils.NetworkType.NETWORK_5G -> "cellular"
            else -> "unknown"
        }

        val callbackData: HashMap<String, Any> = HashMap()
        callbackData["type"]= result

        callBack.accept(ResultFactory.createSuccessResult(callbackData))

    }
    @JavascriptInterface
    fun getNetworkIPAddress(params: JsonObject, callBack: ResultCallback<BaseResult<Any>>) {

        val callbackData: HashMap<String, String> = HashMap()
        // With true, the blankj helper returns the IPv4 form of the address, delivered as
        // {"ip":...}.
        callbackData["ip"]=NetworkUtils.getIPAddress(true)

        callBack.accept(ResultFactory.createSuccessResult(callbackData))
    }

    @JavascriptInterface
    fun downloadFile(params: JsonObject, callBack: ResultCallback<BaseResult<Any>>) {

        val url = params.get("fileUrl")?.asString
        if (url.isNullOrEmpty()){
            callBack.accept(ResultFactory.createFailResult("调用失败，url 为空"))
            return
        }

        // The dialog is a view, so it is built and shown on the main thread, and the download is
        // started from there.
        MainThreadUtil.runOnMainThread {
            MainThreadLoadingDialog(activity).let { dialog ->
                dialog.show()

                // If the app's external files directory is unavailable, the target path falls back
                // to "".
                val path: String = activity.getExternalFilesDir("")?.absolutePath ?: ""
                FileDownloader.download(activity, url, path, object : FileDownloader.DownloadCallback {
                    override fun onDownloading(progress: Int) {
                        // Progress only updates the dialog; the page's callback is not called
                        // until the download fails or succeeds.
                        dialog.updateProgress(progress)
                    }

                    override fun onDownloadFailed() {
                        callBack.accept(ResultFactory.createFailResult("下载失败，请重试"))
                        dialog.dismiss()
                    }

                    override fun onDownloadSuccess(result: String) {
                        // The dialog is closed before the result is checked. An empty path is
                        // reported with the same failure message as onDownloadFailed.
                        dialog.dismiss()
                        if (result.isNullOrEmpty()){
                            callBack.accept(ResultFactory.createFailResult("下载失败，请重试"))
                            return
                        }
                        val callbackData: HashMap<String, String> = HashMap()
                        callbackData["path"]= result
                        callBack.accept(ResultFactory.createSuccessResult(callbackData))
                    }
                })
            }
        }
    }

    @JavascriptInterface
    fun uploadFile(params: JsonObject, callBack: ResultCallback<BaseResult<Any>>) {
        val url = params.get("url")?.asString
        val header = params.get("headers")?.asJsonObject
        val parameter = params.get("params")?.asJsonObject
        val fileName = params.get("fileName")?.asString
        val filePath = params.get("filePath")?.asString
        val fileKey = params.get("fileKey")?.asString

        // The required fields are checked in this order: url, fileKey, filePath, fileName. Only
        // the first one that is missing or empty is reported.
        if (url.isNullOrEmpty()){
            callBack.accept(ResultFactory.createFailResult("调用失败，url 为空"))
            return
        }
        if (fileKey.isNullOrEmpty()){
            callBack.accept(ResultFactory.createFailResult("调用失败，fileKey 为空"))
            return
        }
        if (filePath.isNullOrEmpty()){
            callBack.accept(ResultFactory.createFailResult("调用失败，filePath 为空"))
            return
        }
        if (fileName.isNullOrEmpty()){
            callBack.accept(ResultFactory.createFailResult("调用失败，fileName 为空"))
            return
        }

        val file = File(filePath)

        // The file's existence is checked before the switch to the main thread, so a missing file
        // fails without ever showing the dialog.
        if (!file.exists()){
            callBack.accept(ResultFactory.createFailResult("文件不存在"))
            return
        }
        MainThreadUtil.runOnMainThread {
            MainThreadLoadingDialog(activity).let { dialog ->
                dialog.show()
                FileDownloader.upload(activity, url,
                    JsonUtils.fromJson(header.toString(),object : TypeToken<Map<String, String>>() {}.type)?:emptyMap(),
                    MultipartBody.Builder().let { builder: MultipartBody.Builder ->
                        builder.setType(MultipartBody.FORM)
                        // The file goes into the form part named fileKey, labeled with fileName
                        // and sent with FileDownloader.mediaType.
                        builder.addFormDataPart(fileKey, fileName, RequestBody.create(FileDownloader.mediaType, file))
                        // Extra params become text form fields. A primitive is sent as its string,
                        // JSON null as "", and an object or array as its JSON text, so {"a":1} is
                        // sent as the field value {"a":1}.
                        parameter?.entrySet()?.forEach { (key, value) ->
                            builder.addFormDataPart(key ?: "", if (value.isJsonPrimitive) value.asString else if (value.isJsonNull) "" else value.toString())
                        }
                        builder.build()
                    },object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // In both outcomes, the page is answered before the dialog is dismissed.
                        // As with request, any HTTP status is passed back as a success result
                        // holding the parsed body.
                        callBack.accept(ResultFactory.createFailResult("图片上传失败：$e"))
                        dialog.dismiss()
                    }
                    override fun onResponse(call: Call, response: Response) {
                        val json = response.body()?.string() ?: ""
                        callBack.accept(ResultFactory.createSuccessResult( JsonUtils.fromJson(json, object : TypeToken<Any?>() {}.type)))
                        dialog.dismiss()
                    }
                })
            }
        }


    }



}
