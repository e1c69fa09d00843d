/*
 * Base for module-package downloaders: it derives the target file and its shadow file from the
 * manifest, keeps byte counters, and answers progress queries. Before writing data, a subclass
 * calls prepareDownload with the HTTP response. That call makes sure the download directory exists
 * and checks any existing file against the manifest MD5. It then resets the counters, and the
 * subclass advances downloadSize as it writes. Progress readers go through currentProgress, which
 * sends a query to the actor and waits for its copy.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.MD5
import com.ixmeto.offlinemodule.internal.utilities.contentLength
import com.ixmeto.offlinemodule.internal.utilities.downloadDir
import com.ixmeto.offlinemodule.internal.utilities.downloadFile
import com.ixmeto.offlinemodule.internal.utilities.isChunked
import com.ixmeto.offlinemodule.internal.utilities.log
import com.ixmeto.offlinemodule.internal.utilities.recreate
import com.ixmeto.offlinemodule.internal.utilities.shadow
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import okhttp3.ResponseBody
import retrofit2.Response

internal abstract class BaseDownloader @Throws(IOException::class)
constructor(
    protected val mppManifest: MppManifest,
    protected val coroutineScope: CoroutineScope
) : Downloader {
    protected val downloadFile: File = mppManifest.downloadFile()

    /**
     * Shadow companion of downloadFile, recreated whenever a fresh download begins.
     */
    protected val downloadShadowFile: File = downloadFile.shadow()

    /**
     * Bytes written so far; a subclass updates it, and the actor reads it when building a
     * snapshot.
     */
    protected var downloadSize: Long = 0

    private var totalSize: Long = 0

    private var isChunked: Boolean = false

    private val progress: Progress = Progress()


    /**
     * Progress fields are read only inside this actor, so queries are handled one at a time; each
     * reply is a copy, so a later query does not overwrite what an earlier one returned.
     */
    override var actor: SendChannel<QueryProgress> = GlobalScope.actor(Dispatchers.Default) {
        for (query in channel) {
            val completableDeferred = query.completableDeferred
            progress.downloadSize = downloadSize
            progress.totalSize = totalSize
            progress.isChunked = isChunked
            completableDeferred.complete(progress.copy())
        }
    }

    /**
     * Suspends until the actor has handled this query, so the result reflects the counters at that
     * moment.
     */
    override suspend fun currentProgress(): Progress {
        val completableDeferred = CompletableDeferred<Progress>()
        val query = QueryProgress(completableDeferred)
        actor.send(query)
        return completableDeferred.await()
    }

    /**
     * Returns true when data must be downloaded. Example: an existing file whose MD5 equals
     * mppManifest.md5 sets downloadSize = totalSize = contentLength and returns false. With a
     * mismatching or missing file, any old file is deleted, the shadow is recreated, downloadSize
     * becomes 0, and the method returns true.
     */
    protected fun prepareDownload(response: Response<ResponseBody>): Boolean {
        val isChunked = response.isChunked
        val contentLength = response.contentLength()

        mppManifest.downloadDir().let {
            // Creates the directory when it is missing or the path is not a directory.
            if (!it.exists() || !it.isDirectory) {
                it.mkdirs()
            }
        }
        val md5Matched = if (downloadFile.exists()) {
            if (mppManifest.md5 == MD5.getMD5(downloadFile)) {
                log("Downloader", "md5 matched, already downloaded")
                true
            } else {
                log("Downloader", "md5 not matched, continue downloaded")
                downloadFile.delete()
                downloadShadowFile.recreate()
                false
            }
        } else {
            downloadShadowFile.recreate()
            false
        }

        if (md5Matched) {
            downloadSize = contentLength
            totalSize = contentLength
            this.isChunked = isChunked
        } else {
            // totalSize is the response's content length even when nothing has been written yet.
            totalSize = contentLength
            downloadSize = 0
            this.isChunked = isChunked
        }
        return !md5Matched
    }
}
