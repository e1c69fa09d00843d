/*
 * Upload settings that hide the toolbar completely, log that at debug level and compress at
 * quality 80. The result is a JSON object with url, size and fileName.
 */
package app.net.auth

import android.view.View
import app.upload.CompressConfig
import app.upload.UploadHandler
import app.config.AppConfig
import app.info.XsLogger
import com.ixmeto.library.view.XsToolBar
import org.json.JSONObject

class NoToolbarUploadHandler() : UploadHandler() {

    override fun configToolbar(toolbar: XsToolBar) {
        toolbar.visibility = View.GONE
        XsLogger.logDebug("示例app --》 toolbar设置不可见")
    }

    override fun addHeaders(headers: MutableMap<String, String>) {
        // Overwrites any Authorization already present. The value is token type, space, token.
        headers["Authorization"] = AppConfig.tokenType + " " + AppConfig.token
    }

    override fun getConfig(): CompressConfig {
        return CompressConfig(true, 80)
    }

    override fun buildResultJson(data: String, size: Long?, fileName: String?): String {
        // A null size or fileName is left out of the object rather than written as null.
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
