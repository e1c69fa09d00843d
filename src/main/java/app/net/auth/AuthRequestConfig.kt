/*
 * Adapts UploadHandler for authenticated requests: it adds an Authorization header from AppConfig,
 * turns relative paths into full URLs, asks for compression and returns response data unchanged.
 */
package app.net.auth

import app.config.AppConfig
import app.upload.CompressConfig
import app.upload.UploadHandler
import com.ixmeto.library.view.XsToolBar

class AuthRequestConfig : UploadHandler() {

    override fun addHeaders(headers: MutableMap<String, String>) {
        // With tokenType Bearer and token abc, the header reads "Bearer abc".
        headers["Authorization"] = AppConfig.tokenType + " " + AppConfig.token
    }

    override fun resolveUrl(url: String): String {
        return when {
            // Any URL containing "http" anywhere is kept as is; "/materialapi" paths get the
            // materialBaseUrl prefix, all others tmsBaseUrl.
            url.contains("http") -> url
            // The http check runs first, so a full URL that also contains /materialapi is not
            // prefixed again.
            url.contains("/materialapi") -> AppConfig.materialBaseUrl + url
            else -> AppConfig.tmsBaseUrl + url
        }
    }

    override fun getConfig(): CompressConfig {
        return CompressConfig(compress = true, compressQuality = 30)
    }

    override fun buildResultJson(data: String, size: Long?, message: String?): String = data

    override fun configToolbar(toolbar: XsToolBar) {
        // 认证请求不需要自定义工具栏
    }
}
