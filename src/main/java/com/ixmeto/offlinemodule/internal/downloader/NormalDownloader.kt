/*
 * Downloads a module over one connection by copying the body of the probe response straight to
 * disk. Once the base class's prepareDownload accepts the response, bytes go into the shadow file
 * in 8 KB chunks, and downloadSize grows for progress queries. The shadow file is then renamed to
 * the final download file. The response is closed in every case.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.closeQuietly
import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * 单连接下载：探测请求的响应体就是整个文件
 */
internal class NormalDownloader(
    mppManifest: MppManifest,
    coroutineScope: CoroutineScope
) : BaseDownloader(mppManifest, coroutineScope) {

    override suspend fun download(response: Response<ResponseBody>) {
        log(TAG, "download start")
        try {
            // When prepareDownload returns false, nothing is read or renamed, and only the finally
            // block runs.
            if (prepareDownload(response)) {
                response.body()?.byteStream()?.use { inputStream ->
                    downloadShadowFile.outputStream().use { outputStream ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var bytesRead: Int = inputStream.read(buffer)
                        // The coroutine's active flag is checked before each write, so cancelling
                        // stops the copy at the next buffer rather than draining the whole stream.
                        while (currentCoroutineContext().isActive && bytesRead != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                            downloadSize += bytesRead
                            bytesRead = inputStream.read(buffer)
                        }
                    }
                }
                // The file takes its final name only after the loop ends, so bytes still being
                // written sit under the shadow name.
                downloadShadowFile.renameTo(downloadFile)
            }
        } finally {
            // Runs even when prepareDownload returns false or reading throws, so the connection is
            // always released.
            response.closeQuietly()
        }
        log(TAG, "download end")
    }

    companion object {
        private const val TAG = "NormalDownloader"
        private const val BUFFER_SIZE = 8192
    }
}
