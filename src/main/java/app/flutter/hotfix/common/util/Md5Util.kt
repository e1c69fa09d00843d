/*
 * Wraps the SDK file MD5 so callers always get a String, never null.
 */
package app.flutter.hotfix.common.util

object Md5Util {

    /** The file's MD5, or "" when it can't be read. */
    fun md5(path: String): String = app.hotfix.sdk.base.util.Md5Util.fileMd5ByPath(path) ?: ""
}
