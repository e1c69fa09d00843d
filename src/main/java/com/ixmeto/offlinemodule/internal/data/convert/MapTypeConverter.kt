/*
 * Lets Room store a Map<String, String> column as a JSON string by using Gson, and read it back.
 */
package com.ixmeto.offlinemodule.internal.data.convert

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal class MapTypeConverter {
    private val mapType = object : TypeToken<Map<String, String>>() {}

    @TypeConverter
    fun fromMap(source: Map<String, String>?): String? {
        // An empty map is stored as null, so it is read back as null, not as an empty map.
        return if (source.isNullOrEmpty()) null else Gson().toJson(source)
    }

    @TypeConverter
    fun toMap(source: String?): Map<String, String>? {
        return if (source.isNullOrEmpty()) null else Gson().fromJson(source, mapType.type)
    }
}
