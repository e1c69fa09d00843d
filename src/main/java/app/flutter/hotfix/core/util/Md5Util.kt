/*
 * The same MD5 lookup as the SDK helper, with a null result turned into an empty string.
 */
package app.flutter.hotfix.core.util

object Md5Util {

    /** The file's MD5, or "" when it can't be read. */
    fun getMD5(path: String): String = app.hotfix.sdk.base.util.Md5Util.fileMd5ByPath(path) ?: ""
}
