/*
 * Declares what a downloader must offer and the small types the downloaders share. Progress counts
 * bytes and derives a percentage, Range describes one segment of a file, and DownloadState orders
 * a task's life from IDLE to an end state. A progress query travels as a QueryProgress message
 * through the actor channel, and the answer comes back through its deferred.
 */
package com.ixmeto.offlinemodule.internal.downloader

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.SendChannel
import okhttp3.ResponseBody
import retrofit2.Response

internal interface Downloader {
    var actor: SendChannel<QueryProgress>

    suspend fun currentProgress(): Progress

    suspend fun download(response: Response<ResponseBody>)
}

/**
 * 下载进度，totalSize 未知(chunked)时为 -1
 */
data class Progress(var downloadSize: Long = 0, var totalSize: Long = 0, var isChunked: Boolean = false) {
    /**
     * Integer percent: 50 of 200 bytes gives 5000 / 200 = 25. An unknown or zero total gives 0
     * rather than dividing.
     */
    fun percent(): Int = if (totalSize > 0) (downloadSize * 100 / totalSize).toInt() else 0

    /**
     * Never true while the total is unknown (-1) or 0, however many bytes have arrived.
     */
    fun isComplete(): Boolean = totalSize > 0 && downloadSize >= totalSize
}

internal class QueryProgress(val completableDeferred: CompletableDeferred<Progress>)

/**
 * 分段：从 startOffset 起 contentLength 个字节，current 为已下载字节数
 */
internal data class Range(val startOffset: Long, val contentLength: Long, var current: Long)

internal enum class DownloadState {
    IDLE, Pending, Downloading, Stopped, Failed, Succeed;

    fun isFailed() = this == Failed

    /**
     * Stopped counts as an end state together with Failed and Succeed.
     */
    fun isEnd() = this == Failed || this == Succeed || this == Stopped

    fun isStarted() = this == Downloading

    fun isSucceed() = this == Succeed
}
