/*
 * Holds a switchable server base URL. Each endpoint getter rebuilds its URL on every read, so a
 * switch takes effect at once.
 */
package app.hotfix.util

object ServerConfig {

    private const val RELEASE_URL = "https://hotfix-release.example/"

    var baseUrl = RELEASE_URL

    val checkUrl: String
        get() = "${baseUrl}api/patch/check"
    val upgradeUrl: String
        get() = "${baseUrl}api/patch/upgrade"
    val uploadUrl: String
        get() = "${baseUrl}api/patch/upload"
}
