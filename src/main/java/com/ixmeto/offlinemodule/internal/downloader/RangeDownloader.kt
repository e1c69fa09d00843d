/*
 * Downloads a file over several parallel HTTP Range requests, writing each slice straight into its
 * own region of a memory-mapped shadow file. When the base class's prepareDownload accepts the
 * first response, startDownload splits the content length into ranges and runs one request per
 * range. Byte counts from those requests flow through an actor channel into downloadSize. Once
 * every range finishes, the shadow file is renamed to the final download file.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.api.apiService
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.closeQuietly
import com.ixmeto.offlinemodule.internal.utilities.contentLength
import com.ixmeto.offlinemodule.internal.utilities.log
import com.ixmeto.offlinemodule.internal.utilities.mappedByteBuffer
import com.ixmeto.offlinemodule.internal.utilities.parallel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.IOException
import java.nio.MappedByteBuffer

internal class RangeDownloader @Throws(IOException::class)
constructor(
    mppManifest: MppManifest,
    coroutineScope: CoroutineScope
) : BaseDownloader(mppManifest, coroutineScope) {

    /**
     * Filled by startDownload; each range's current field counts the bytes written so far for that
     * slice.
     */
    private val ranges = ArrayList<Range>()

    private suspend fun startDownload(response: Response<ResponseBody>) {
        val contentLength: Long = response.contentLength()
        val rangeCount: Int = determineRangeCount(contentLength)
        log(TAG, "startDownload -> rangeCount=$rangeCount")
        val mod = contentLength % rangeCount
        val size: Long = contentLength / rangeCount
        var startOffset: Long = 0
        // endOffset holds each range's length, not an end position, and startOffset adds up the
        // lengths before it. Example: 1,000,003 bytes gives 2 ranges with size 500,001 and mod 1,
        // so the ranges are (0, 500,002) and (500,002, 500,001).
        var endOffset: Long = 0
        // The first range also takes the remainder of the division
        repeat(rangeCount) { index ->
            startOffset += endOffset
            endOffset = if (index == 0) size + mod else size
            ranges.add(Range(startOffset, endOffset, 0))
        }
        log(TAG, "startDownload -> ranges=$ranges")

        // One actor coroutine applies every progress increment, so the parallel range workers
        // never update downloadSize directly.
        val progressChannel = coroutineScope.actor<Int> {
            channel.consumeEach { progress ->
                downloadSize += progress
            }
        }

        ranges.parallel(concurrency = rangeCount) {
            download(it, mppManifest, progressChannel)
        }
        // Closing only after all ranges complete lets the actor drain the remaining sends and
        // finish.
        progressChannel.close()

        // The final file name appears only after every range has been written.
        downloadShadowFile.renameTo(downloadFile)
    }

    override suspend fun download(response: Response<ResponseBody>) {
        log(TAG, "download start")
        try {
            if (prepareDownload(response)) startDownload(response)
        } finally {
            // The initial response is closed even when preparation or a range download throws.
            response.closeQuietly()
        }
        log(TAG, "download end")
    }

    private suspend fun download(range: Range, mppManifest: MppManifest, channel: SendChannel<Int>) = coroutineScope {
        async(Dispatchers.IO) {
            val downloadPath: String = mppManifest.downloadPath!!
            // The HTTP Range end is inclusive, hence the minus one; for the second range above
            // this gives bytes=500002-1000002.
            val rangeHeader = "bytes=${range.startOffset}-${range.startOffset + range.contentLength - 1}"
            val headers: Map<String, String> = mapOf("Range" to rangeHeader)
            val response: Response<ResponseBody> = apiService.download(downloadPath, headers)
            if (!response.isSuccessful || response.body() == null) throw RuntimeException("Request failed!")
            return@async response.body()?.use { responseBody ->
                responseBody.byteStream().use { inputStream ->
                    val mappedByteBuffer: MappedByteBuffer = downloadShadowFile.mappedByteBuffer(range.startOffset, range.contentLength)
                    val buffer = ByteArray(BUFFER_SIZE)
                    var bytesRead: Int = inputStream.read(buffer)
                    // isActive stops writing once the coroutine is cancelled. Each chunk goes at
                    // the mapped buffer's current position, so the slice fills in order.
                    while (isActive && bytesRead != -1) {
                        mappedByteBuffer.put(buffer, 0, bytesRead)
                        range.current += bytesRead
                        channel.send(bytesRead)
                        bytesRead = inputStream.read(buffer)
                    }
                }
            }
        }.await()
    }

    /**
     * The limits are 512 KiB, 2 MiB and 5 MiB. A 3 MiB file gets 3 ranges, and anything from 5 MiB
     * up gets 5.
     */
    private fun determineRangeCount(size: Long): Int {
        return when {
            size < ONE_CONNECTION_UPPER_LIMIT -> 1
            size < TWO_CONNECTION_UPPER_LIMIT -> 2
            size < THREE_CONNECTION_UPPER_LIMIT -> 3
            else -> MAX_CONNECTION_COUNT
        }
    }

    companion object {
        private const val TAG = "RangeDownloader"
        private const val MAX_CONNECTION_COUNT = 5
        private const val BUFFER_SIZE = 8192
        private const val ONE_CONNECTION_UPPER_LIMIT = 512 * 1024L
        private const val TWO_CONNECTION_UPPER_LIMIT = 2048 * 1024L
        private const val THREE_CONNECTION_UPPER_LIMIT = 5120 * 1024L
    }
}
