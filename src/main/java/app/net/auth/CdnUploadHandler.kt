/*
 * Upload settings like the black-title CDN handler but leaving the toolbar as it is. It compresses
 * at quality 40 and sends a form with file_data, objectName and fileExt parts. A reply succeeds
 * only when rspCode is success and success is true, and the result and URL are both the cdnPath
 * value.
 */
package app.net.auth

import app.upload.CompressConfig
import app.upload.UploadHandler
import app.config.AppConfig
import app.info.FileDownloader
import com.ixmeto.library.view.XsToolBar
import java.io.File
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject

class CdnUploadHandler() : UploadHandler() {

    override fun configToolbar(toolbar: XsToolBar) {
        // 无需配置 Toolbar
    }

    /**
     * A caller-supplied Authorization is kept, and the token is used only when none is
     * present.
     */
    override fun addHeaders(headers: MutableMap<String, String>) {
        if (!headers.containsKey("Authorization")) {
            headers["Authorization"] = AppConfig.token
        }
    }

    override fun getConfig(): CompressConfig {
        return CompressConfig(true, 40)
    }

    override fun buildResultJson(data: String, size: Long?, fileName: String?): String {
        return data
    }

    override fun createMultipartBody(filePath: String): RequestBody {
        return MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file_data", "image.jpg",
                RequestBody.create(FileDownloader.mediaType, File(filePath))
            )
            .addFormDataPart("objectName", "image.jpg")
            .addFormDataPart("fileExt", "jpg")
            .build()
    }

    override fun isSuccess(jsonObject: JSONObject): Boolean {
        return try {
            // optBoolean gives false for a missing or non-boolean success field, which fails the
            // check even when rspCode matches.
            jsonObject.optString("rspCode") == "success" && jsonObject.optBoolean("success")
        } catch (_: Exception) {
            false
        }
    }

    override fun parseData(jsonObject: JSONObject): String {
        return try {
            // Example: data "{\"cdnPath\":\"p\"}" gives "p"; "{}" gives an empty string, and so
            // does a non-empty object that has no cdnPath.
            val dataObj = JSONObject(jsonObject.optString("data"))
            val keys = dataObj.names()
            if (keys == null || keys.length() == 0) {
                ""
            } else {
                dataObj.optString("cdnPath")
            }
        } catch (_: Exception) {
            ""
        }
    }

    override fun resolveUrl(url: String): String {
        return url
    }
}
