/*
 * Interprets a probe response to decide how a file can be downloaded, and runs suspend work with
 * bounded concurrency. The probe asks only for byte 0. contentLength reads the total from
 * Content-Range, or else from the body. isChunked and isSupportRange build on that total to choose
 * between one streamed connection and ranged requests.
 */
package com.ixmeto.offlinemodule.internal.utilities

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * 探测请求的请求头：支持 Range 的服务器只回首字节(206，Content-Range 带总长)，否则回 200 和整个文件
 */
val RANGE_CHECK_HEADER: Map<String, String> = mapOf("Range" to "bytes=0-0")

/**
 * 文件总长度：优先取 Content-Range 的总长，未知时为 -1
 */
fun Response<ResponseBody>.contentLength(): Long =
    headers()["Content-Range"]?.substringAfterLast('/')?.toLongOrNull()
        ?: body()?.contentLength() ?: -1L

val Response<ResponseBody>.isChunked: Boolean
    get() = headers()["Transfer-Encoding"].equals("chunked", true) || contentLength() < 0

fun Response<ResponseBody>.isSupportRange(): Boolean =
    (code() == 206 || headers()["Accept-Ranges"] == "bytes") && contentLength() > 0

fun Response<*>.closeQuietly() {
    // Each close is wrapped separately, so a failure on the body still lets the error body close.
    runCatching { (body() as? ResponseBody)?.close() }
    runCatching { errorBody()?.close() }
}

/**
 * 最多 concurrency 个同时执行，结果保持原顺序
 */
suspend fun <T, R> List<T>.parallel(concurrency: Int, block: suspend (T) -> R): List<R> = coroutineScope {
    val semaphore = Semaphore(concurrency)
    // Every item gets its own async at once, but only `concurrency` of them hold a permit at a
    // time, so `concurrency` must be at least 1. awaitAll returns the results in list order, and
    // one failure cancels the rest through coroutineScope.
    map { async { semaphore.withPermit { block(it) } } }.awaitAll()
}
