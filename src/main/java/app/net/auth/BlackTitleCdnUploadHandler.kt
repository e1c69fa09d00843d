/*
 * Upload settings for a black-titled page whose server answers with rspCode and success flags and
 * nests the file path inside a JSON string under data. The handler hides the refresh button,
 * compresses at quality 40 and sends a three-part form. The parsed path is returned unchanged,
 * both as the result and as the URL.
 */
package app.net.auth

import android.graphics.Color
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

class BlackTitleCdnUploadHandler() : UploadHandler() {

    override fun configToolbar(toolbar: XsToolBar) {
        toolbar.setTitleColor(Color.BLACK)
        toolbar.setRefreshButtonVisibility(View.GONE)
    }

    /**
     * A caller-supplied Authorization wins, and the token is only a fallback.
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
        // The file part is named file_data and always carries the name image.jpg whatever the path
        // is, and fileExt is fixed at jpg.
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
            // Both checks must pass; a missing success field reads as false, so a reply with only
            // rspCode success fails.
            jsonObject.optString("rspCode") == "success" && jsonObject.optBoolean("success")
        } catch (_: Exception) {
            false
        }
    }

    override fun parseData(jsonObject: JSONObject): String {
        return try {
            // data holds JSON as a string, so it is parsed again; text that is not a JSON object
            // throws here and yields an empty string.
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
