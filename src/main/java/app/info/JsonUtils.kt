/*
 * Wraps one lazily built Gson for converting between objects and JSON, and adds org.json helpers
 * that flatten an object to a string map and test JSON validity.
 */
package app.info

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type
import org.json.JSONObject

object JsonUtils {

    /**
     * lazy's default synchronized mode builds the instance once, even under concurrent first
     * calls, and every later call shares it.
     */
    private val gsonLazy: Gson by lazy {
        GsonBuilder().create()
    }

    private fun getGson(): Gson = gsonLazy

    fun <T> fromJson(json: String, typeOfT: Type): T {
        return getGson().fromJson(json, typeOfT)
    }

    /**
     * 将任意对象转换为 JSON 字符串。
     * 如果传入为 null，返回空字符串。
     */
    fun toJson(obj: Any?): String {
        // Null gives an empty string rather than the text "null" that Gson would produce.
        if (obj == null) return ""

        val jsonStr = getGson().toJson(obj)  // 序列化为 JSON 字符串
        return jsonStr
    }

    /**
     * 将 JSONObject 转换为 Map
     */
    fun jsonToMap(jsonObject: JSONObject): Map<String, String> {
        val map = HashMap<String, String>()

        // 获取 JSONObject 中的所有 key
        val keys = jsonObject.keys()

        // 遍历所有 key
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject[key]

            // 将值转换为 String
            map[key] = value.toString()
        }
        return map
    }

    fun String.isValidJson(): Boolean {
        return try {
            JSONObject(this)
            true
        } catch (e: Exception) {
            false
        }
    }
}
