/*
 * Wraps one bridge call from the web page. Either constructor parses the incoming JSON into
 * method, guid and dataFromH5, and stamps sdkVersion v1 or v2 into the kept message text. Handlers
 * read input with getFromH5, exchange values with Flutter through blockArg and blockState, fill
 * dataForH5, and toJsonString packs the reply. Malformed JSON never escapes a constructor; it
 * becomes an empty object.
 */
package com.ixmeto.webview.bridge

import app.info.XsLogger
import org.json.JSONObject
import java.util.HashMap
import java.util.UUID

/**
 *  封装js传给webview的message
 */
class JsMessage {
    val message: String
    private val timestamp: Long
    val method: String
    val dataFromH5: JSONObject
    var dataForH5: JSONObject = JSONObject()
    private val dataFromFlutter: MutableMap<String, Any?> = HashMap()
    val guid: String // dscb
    val uuid: String
    var isAutoExecuteInvokeFinished: Boolean = true // 是否自动执行 invokeFinished 方法，默认自动执行

    /**
     * v1 form: the whole envelope is one JSON string. If it fails to parse, an empty object is
     * used without logging, which gives an empty method and guid and a timestamp of 0.
     */
    constructor(message: String) {
        val jsonObject = try {
            JSONObject(message)
        } catch (e: Exception) {
            JSONObject()
        }.apply {
            put("sdkVersion", "v1")
        }
        this.message = jsonObject.toString()
        timestamp = jsonObject.optLong("timestamp")
        method = jsonObject.optString("method")

        // v1 格式时dscb不用设置
        guid = jsonObject.optString("guid")

        // 每个 jsMessage 对应的uuid
        uuid = UUID.randomUUID().toString()

        // message中的data转化为JsonObject类型
        val dataString = jsonObject.optString("data")
        // optString returns a nested object as its text, so data may arrive as an object or as a
        // JSON string; e.g. {"data":{"x":1}} yields {x:1}. A missing key yields an empty string,
        // which fails to parse, is logged, and leaves an empty object.
        dataFromH5 = try {
            JSONObject(dataString)
        } catch (e: Exception) {
            val errorMsg = "解析dataFromH5失败(v1)，data = $dataString, e = ${e.message}"
            XsLogger.logError(errorMsg)
            JSONObject()
        }
    }

    /**
     * v2 form: data is the envelope itself. Method is put in after parsing, so it overrides any
     * method key inside, and the callback id comes from _dscbstub rather than guid.
     */
    constructor(method: String, data: String) {
        val jsonObject = try {
            JSONObject(data)
        } catch (e: Exception) {
            val errorMsg = "解析data失败，data = $data, e = ${e.message}"
            XsLogger.logError(errorMsg)
            JSONObject()
        }.apply {
            put("method", method)
            put("sdkVersion", "v2")
        }
        this.message = jsonObject.toString()
        timestamp = System.currentTimeMillis()
        this.method = method
        // message中的data转化为JsonObject类型
        val dataString = jsonObject.optString("data")
        this.dataFromH5 = try {
            JSONObject(dataString)
        } catch (e: Exception) {
            val errorMsg = "解析dataFromH5失败(v2)，data = $dataString, e = ${e.message}"
            XsLogger.logError(errorMsg)
            JSONObject()
        }
        // v2 格式用到dscb
        this.guid = jsonObject.optString("_dscbstub")
        // 每个 jsMessage 对应的uuid
        uuid = UUID.randomUUID().toString()
    }

    /**
     * The value is kept in dataFromFlutter and read back through string interpolation, so an unset
     * value reads as the text null.
     */
    var blockArg: String
        get() = "${this.dataFromFlutter["key_block_arg"]}"
        set(params) {
            this.dataFromFlutter["key_block_arg"] = params
        }

    var blockState: String
        get() = "${this.dataFromFlutter["key_block_state"]}"
        set(blockState) {
            this.dataFromFlutter["key_block_state"] = blockState
        }

    fun <T> getFromH5(key: String): T? {
        return try {
            this.dataFromH5.opt(key) as T
        } catch (e: Exception) {
            val exceptionMsg = "解析dataFromH5失败，key = $key，e = ${e.message}"
            XsLogger.logError(exceptionMsg)
            null
        }
    }

    /**
     * Parses blockArg on each call. If blockArg is unset or is not a JSON object, the parse fails,
     * the error is logged, and null is returned.
     */
    fun <T> getFromFlutter(key: String): T? {
        return try {
            JSONObject(blockArg).opt(key) as T
        } catch (e: Exception) {
            val exceptionMsg = "解析dataFromFlutter失败，key = $key, getBlockArg() = $blockArg，e = ${e.message}"
            XsLogger.logError(exceptionMsg)
            null
        }
    }

    fun toJsonString(): String {
        val jsonResult = JSONObject().apply {
            put("method", method)
            put("timestamp", timestamp)
            put("guid", guid)
            put("data", dataForH5)    // 若未设置返回数据，默认为空
        }.toString()
        return jsonResult
    }

    override fun toString(): String {
        return "JSMessage(message='$message', timestamp=$timestamp, method='$method', dataFromH5=$dataFromH5, dataForH5=$dataForH5, dataFromFlutter=$dataFromFlutter, guid='$guid', autoExecuteInvokeFinished=$isAutoExecuteInvokeFinished)"
    }

}
