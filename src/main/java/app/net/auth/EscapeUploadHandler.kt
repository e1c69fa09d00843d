/*
 * Upload settings that show the left button, hide refresh, add no headers and compress at quality
 * 50.
 */
package app.net.auth

import android.view.View
import app.upload.CompressConfig
import app.upload.UploadHandler
import com.ixmeto.library.view.XsToolBar

class EscapeUploadHandler() : UploadHandler() {

    override fun configToolbar(toolbar: XsToolBar) {
        toolbar.setLeftButtonVisibility(View.VISIBLE)
        toolbar.setRefreshButtonVisibility(View.GONE)
    }

    override fun addHeaders(headers: MutableMap<String, String>) {
        // 无需添加 Header
    }

    override fun getConfig(): CompressConfig {
        return CompressConfig(true, 50)
    }

    override fun buildResultJson(data: String, size: Long?, fileName: String?): String {
        // Every backslash is removed from the data, e.g. a\/b.jpg becomes a/b.jpg.
        return data.replace("\\", "")
    }

    override fun resolveUrl(url: String): String {
        return url
    }
}
