/*
 * Upload settings with compression at quality 50 and a JSON result of url, size and fileName. The
 * form body, success check and data parsing come from UploadHandler.
 */
package app.net.auth

import android.graphics.Color
import android.view.View
import app.upload.CompressConfig
import app.upload.UploadHandler
import app.config.AppConfig
import com.ixmeto.library.view.XsToolBar
import org.json.JSONObject

/**
 * White title with refresh hidden. Authorization is just the token, with no token type.
 */
class WhiteTitleUploadHandler() : UploadHandler() {

    override fun configToolbar(toolbar: XsToolBar) {
        toolbar.setRefreshButtonVisibility(View.GONE)
        // "#ffffff" parses to opaque white.
        toolbar.setTitleColor(Color.parseColor("#ffffff"))
    }

    override fun addHeaders(headers: MutableMap<String, String>) {
        // Overwrites any Authorization the caller already set.
        headers["Authorization"] = AppConfig.token
    }

    override fun getConfig(): CompressConfig {
        return CompressConfig(true, 50)
    }

    override fun buildResultJson(data: String, size: Long?, fileName: String?): String {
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
