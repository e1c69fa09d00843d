/*
 * Maps a business type number to the upload handler for that business.
 */
package app.upload

import app.net.auth.AuthRequestConfig
import app.net.auth.BlackTitleCdnUploadHandler
import app.net.auth.CdnUploadHandler
import app.net.auth.DefaultUploadHandler
import app.net.auth.EscapeUploadHandler
import app.net.auth.JsonUploadHandler
import app.net.auth.NoToolbarUploadHandler
import app.net.auth.StationUploadHandler
import app.net.auth.WhiteTitleUploadHandler
import app.config.AppConfig

object UploadHandlerFactory {

    @JvmStatic
    fun create(type: Int = AppConfig.businessType): UploadHandler {
        return when (type) {
            1 -> AuthRequestConfig()
            2 -> JsonUploadHandler()
            3 -> EscapeUploadHandler()
            4 -> NoToolbarUploadHandler()
            5 -> StationUploadHandler()
            6 -> WhiteTitleUploadHandler()
            7 -> BlackTitleCdnUploadHandler()
            8 -> CdnUploadHandler()
            else -> DefaultUploadHandler()
        }
    }
}
