/*
 * Upload settings for a server that expects a domain header and a files form part, and that
 * answers with rspCode plus a JSON string under data. The refresh button is hidden and compression
 * uses the defaults. The result is a JSON object of url, size and fileName.
 */
package app.net.auth

import android.view.View
import app.upload.CompressConfig
import app.upload.UploadHandler
import app.config.AppConfig
import app.info.FileDownloader
import com.ixmeto.library.view.XsToolBar
import java.io.File
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject

class StationUploadHandler() : UploadHandler() {

    override fun configToolbar(toolbar: XsToolBar) {
        toolbar.setRefreshButtonVisibility(View.GONE)
    }

    override fun addHeaders(headers: MutableMap<String, String>) {
        headers["Authorization"] = AppConfig.tokenType + " " + AppConfig.token
        // Both headers overwrite any values the caller set, and domain is always station3.
        headers["domain"] = "station3"
    }

    override fun getConfig(): CompressConfig {
        return CompressConfig()
    }

    override fun buildResultJson(data: String, size: Long?, fileName: String?): String {
        val json = JSONObject()
        json.put("url", data)
        json.put("size", size)
        json.put("fileName", fileName)
        return json.toString()
    }

    override fun createMultipartBody(filePath: String): RequestBody {
        return MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "files", "image.jpg",
                RequestBody.create(FileDownloader.mediaType, File(filePath))
            )
            .addFormDataPart("objectName", "image.jpg")
            .build()
    }

    override fun isSuccess(jsonObject: JSONObject): Boolean {
        return try {
            // Only rspCode counts here; no success flag is checked.
            jsonObject.optString("rspCode") == "success"
        } catch (_: Exception) {
            false
        }
    }

    override fun parseData(jsonObject: JSONObject): String {
        return try {
            val dataObj = JSONObject(jsonObject.optString("data"))
            val keys = dataObj.names()
            if (keys == null || keys.length() == 0) {
                ""
            } else {
                // Takes the value under the first name that names() returns, whatever that key is,
                // e.g. "{\"k\":\"v\"}" gives "v".
                dataObj.optString(keys.get(0).toString())
            }
        } catch (_: Exception) {
            ""
        }
    }

    override fun resolveUrl(url: String): String {
        return url
    }
}
