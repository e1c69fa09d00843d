/*
 * Fallback upload settings: no toolbar change, no extra headers and CompressConfig defaults (no
 * compression, quality 50). It keeps the base form body, the 1001 success code and plain data
 * parsing, and returns data as both result and URL.
 */
package app.net.auth

import app.upload.CompressConfig
import app.upload.UploadHandler
import com.ixmeto.library.view.XsToolBar

class DefaultUploadHandler() : UploadHandler() {

    override fun configToolbar(toolbar: XsToolBar) {

    }

    override fun addHeaders(headers: MutableMap<String, String>) {

    }

    override fun getConfig(): CompressConfig {
        return CompressConfig()
    }

    override fun buildResultJson(data: String, size: Long?, fileName: String?): String {
        return data
    }

    override fun resolveUrl(url: String): String {
        return url
    }
}
