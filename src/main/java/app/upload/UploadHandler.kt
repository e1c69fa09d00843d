/*
 * Base for per-business upload settings. Subclasses must supply toolbar styling, headers,
 * compression and result building, and may replace the form body, success test and data extraction
 * defined here.
 */
package app.upload

import app.info.FileDownloader
import com.ixmeto.library.view.XsToolBar
import java.io.File
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject

abstract class UploadHandler() {
    /**
     * 配置 Toolbar
     */
    abstract fun configToolbar(toolbar: XsToolBar)

    /**
     * 添加Header
     */
    abstract fun addHeaders(headers: MutableMap<String, String>)

    /**
     * 获取压缩配置
     */
    abstract fun getConfig(): CompressConfig

    /**
     * 构建返回的结果字符串
     */
    abstract fun buildResultJson(data: String, size: Long?, fileName: String?): String

    /**
     * 处理返回的 url
     */
    abstract fun resolveUrl(url: String): String

    open fun createMultipartBody(filePath: String): RequestBody {
        // The file part is named file and always has the name image.jpg, whatever filePath ends
        // with.
        return MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", "image.jpg",
                RequestBody.create(FileDownloader.mediaType, File(filePath))
            )
            .addFormDataPart("objectName", "image.jpg")
            .build()
    }

    open fun isSuccess(jsonObject: JSONObject): Boolean {
        return try {
            // optInt yields 0 for a missing or non-numeric code, so only an exact 1001 passes.
            jsonObject.optInt("code") == 1001
        } catch (_: Exception) {
            false
        }
    }

    open fun parseData(jsonObject: JSONObject): String {
        return try {
            // A missing data field gives an empty string.
            jsonObject.optString("data")
        } catch (_: Exception) {
            ""
        }
    }
}
