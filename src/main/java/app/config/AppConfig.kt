/*
 * Holds mutable process-wide settings in one singleton; any caller may read or reassign each
 * field.
 */
package app.config

object AppConfig {
    var themeColor: String = "#FFFFFF"

    var token: String = ""

    var materialBaseUrl: String = ""

    var tmsBaseUrl: String = ""

    var brightness: Float = -1f

    var tokenType: String = ""

    @JvmField
    var businessType: Int = 0
}
