/*
 * Converts any receiver to a string with JsonUtils.toJson, returning an empty string for null.
 */
package app.common

import app.info.JsonUtils

fun Any?.toSafeString(): String {
    if (this == null)
        return ""
    return JsonUtils.toJson(this)
}
