// Bridge for Gson's obfuscated names: g.f.f.n_2 = com.google.gson.JsonObject, with the obfuscated
// member names the code calls as extensions onto the served Gson.
package g.f.f

import com.google.gson.JsonElement
import com.google.gson.JsonObject

typealias n_2 = JsonObject

/** get(memberName) */
fun JsonObject.a(key: String): JsonElement? = get(key)

/** getAsString */
fun JsonElement.j(): String = asString

/** getAsBoolean */
fun JsonElement.c(): Boolean = asBoolean

/** getAsInt */
fun JsonElement.e(): Int = asInt

/** getAsFloat */
fun JsonElement.d(): Float = asFloat

/** getAsLong */
fun JsonElement.i(): Long = asLong

/** getAsJsonObject */
fun JsonElement.g(): JsonObject = asJsonObject
