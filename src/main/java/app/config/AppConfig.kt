package app.config

/**
 * Plain global mutable state with no synchronization; values last only for the process lifetime.
 */
object AppConfig {
    var themeColor: String = "#FFFFFF"

    var currentUrl: String = ""

    var pageTitle: String = ""

    var statusText: String = ""

    var brightness: Float = -1f

    var userToken: String = ""

    /**
     * Exposed to Java as a plain static field, with no getter or setter.
     */
    @JvmField
    var retryCount: Int = 0
}
