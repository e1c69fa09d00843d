/*
 * Upload settings that show the left button, hide refresh and compress at quality 40. The uploaded
 * URL is wrapped with its size and file name in a JSON object.
 */
package app.net.auth

import android.view.View
import app.upload.CompressConfig
import app.upload.UploadHandler
import app.config.AppConfig
import com.ixmeto.library.view.XsToolBar
import org.json.JSONObject

class JsonUploadHandler() : UploadHandler() {

    override fun configToolbar(toolbar: XsToolBar) {
        toolbar.setLeftButtonVisibility(View.VISIBLE)
        toolbar.setRefreshButtonVisibility(View.GONE)
    }

    /**
     * Overwrites any Authorization already present. The value is the token type, a space, then the
     * token.
     */
    override fun addHeaders(headers: MutableMap<String, String>) {
        headers["Authorization"] = AppConfig.tokenType + " " + AppConfig.token
    }

    override fun getConfig(): CompressConfig {
        return CompressConfig(true, 40)
    }

    override fun buildResultJson(data: String, size: Long?, fileName: String?): String {
        // org.json drops a key whose value is null, so data "u", size 12 and fileName null give
        // {"url":"u","size":12}.
        val json = JSONObject()
        json.put("url", data)
        json.put("size", size)
        json.put("fileName", fileName)
        return json.toString()
    }

    override fun resolveUrl(url: String): String {
        return url
    }
}
