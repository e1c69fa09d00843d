/*
 * Runs the download of one module as a lazily started coroutine job and tracks its state. start()
 * marks the task Pending and passes it to DownloadManager.enqueue. run() or join() then starts the
 * job, which sends a range-check request, picks a RangeDownloader or NormalDownloader from the
 * response, streams the body and installs the module. Each notify method sets currentState, and
 * Failed and Succeed also take the task out of DownloadManager's queue. progress() polls the
 * current downloader at a fixed interval to report how far the download has got.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.api.apiService
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.RANGE_CHECK_HEADER
import com.ixmeto.offlinemodule.internal.utilities.closeQuietly
import com.ixmeto.offlinemodule.internal.utilities.downloadFile
import com.ixmeto.offlinemodule.internal.utilities.install
import com.ixmeto.offlinemodule.internal.utilities.isSupportRange
import com.ixmeto.offlinemodule.internal.utilities.log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow

class DownloadTask internal constructor(
    val mppManifest: MppManifest,
    private val coroutineScope: CoroutineScope,
) {
    private val TAG = "DownloadTask[${mppManifest.moduleId}]"

    var failedReason: String? = null

    private var downloader: Downloader? = null

    private val progressFlow: MutableStateFlow<Int> = MutableStateFlow(0)

    private var currentState: DownloadState = DownloadState.IDLE

    /**
     * Handles throwables that escape the job body, such as a failing download request made before
     * the try. Cancellation only dequeues the task. Any other throwable marks the task Failed from
     * a new coroutine in coroutineScope.
     */
    private val errorHandler = CoroutineExceptionHandler { _, throwable ->
        log(TAG, "downloadJob -> $throwable")
        if (throwable is CancellationException) {
            DownloadManager.dequeue(this)
        } else {
            coroutineScope.launch {
                notifyFailed()
            }
        }
    }

    /**
     * Because the job is LAZY, nothing is downloaded until run() or join() joins it, since joining
     * a lazy job starts it.
     */
    private val downloadJob: Job = coroutineScope.launch(
        context = errorHandler + Dispatchers.IO,
        start = CoroutineStart.LAZY
    ) {
        log(TAG, "downloadJob -> start")
        // This call sits outside the try, so its exceptions go to errorHandler instead of the
        // catch below. The `!!` requires downloadPath to be set.
        val response = apiService.download(mppManifest.downloadPath!!, RANGE_CHECK_HEADER)
        try {
            if (!response.isSuccessful || response.body() == null) {
                throw RuntimeException("request failed")
            }
            // Whether the server accepts ranges decides which downloader streams the body.
            downloader = when (response.isSupportRange()) {
                true -> RangeDownloader(mppManifest, coroutineScope)
                false -> NormalDownloader(mppManifest, coroutineScope)
            }
            notifyStarted()
            withContext(Dispatchers.IO) {
                downloader?.download(response)
            }
            // The download only counts as Succeed if install returns true.
            if (install(mppManifest)) notifySucceed()
            else notifyFailed()
        } catch (e: Exception) {
            log(TAG, "downloadJob -> e:$e")
            // Cancellation, for example from stop(), is not treated as a failure, because stop()
            // sets Stopped itself.
            if (e !is CancellationException) notifyFailed()
        } finally {
            response.closeQuietly()
        }
        log(TAG, "downloadJob -> end")
    }

    /**
     * Returns an empty Progress() until the job has assigned a downloader.
     */
    internal suspend fun currentProgress() = downloader?.currentProgress() ?: Progress()

    fun isFailed() = currentState.isFailed()

    /**
     * interval is the pause in milliseconds between polls. With interval 10, the flow reads the
     * downloader about every 10 ms until the progress is complete.
     */
    fun progress(
        interval: Long = 10,//millisecond
        emitAfterEnd: Boolean = true
    ) = progressFlow.flatMapLatest {
        flow {
            if (!currentCoroutineContext().isActive) return@flow
            var latestProgress = currentProgress()
            var hasProgressCollected = false
            while (true) {
                // At least one value is always emitted. If emitAfterEnd is false, polling stops at
                // the next pass once the state has ended.
                if (hasProgressCollected && currentState.isEnd() && !emitAfterEnd) break
                emit(latestProgress)
                hasProgressCollected = true
                // Stops once progress is complete, without a further delay.
                if (latestProgress.isComplete()) break
                delay(interval)
                if (!currentCoroutineContext().isActive) break
                latestProgress = currentProgress()
            }
        }
    }

    /**
     * Dequeues and stops the task, and deletes the downloaded file only when deleteFile is true.
     */
    fun remove(deleteFile: Boolean = false) {
        DownloadManager.dequeue(this)
        stop()
        if (deleteFile)
            mppManifest.downloadFile().apply {
                delete()
            }
    }

    suspend fun run() {
        log(TAG, "run -> downloadJob isActive=${downloadJob.isActive}")
        // If the job is already running, this returns at once without waiting. Otherwise join
        // starts the lazy job, or returns straight away if the job has already finished.
        if (downloadJob.isActive) return
        downloadJob.join()
    }

    fun start(force: Boolean = false): DownloadTask {
        // isActive is false for a lazy job that has not started, so start() can queue the task
        // before run() is called.
        if (!downloadJob.isActive) {
            coroutineScope.launch {
                notifyPending()
                try {
                    DownloadManager.enqueue(this@DownloadTask, force)
                } catch (e: Exception) {
                    if (e !is CancellationException) {
                        notifyFailed()
                    }
                }
            }
        } else log(TAG, "start -> already running")
        return this
    }

    fun stop() {
        coroutineScope.launch {
            // Acts only in the started state, so calling stop() on a Pending task does nothing.
            if (isStarted()) {
                DownloadManager.dequeue(this@DownloadTask)
                downloadJob.cancel()
                notifyStopped()
            }
        }
    }

    private fun isStarted() = currentState.isStarted()

    val isActive get() = downloadJob.isActive
    val isSucceed get() = currentState.isSucceed()

    /**
     * Records the failure and removes the task from the queue.
     */
    internal fun notifyFailed() {
        currentState = DownloadState.Failed
        log(TAG, "currentState=$currentState")
        DownloadManager.dequeue(this)
    }

    private fun notifyPending() {
        currentState = DownloadState.Pending
        log(TAG, "currentState=$currentState")
    }

    private fun notifyStarted() {
        currentState = DownloadState.Downloading
        log(TAG, "currentState=$currentState")
    }

    private fun notifyStopped() {
        currentState = DownloadState.Stopped
        log(TAG, "currentState=$currentState")
    }

    private fun notifySucceed() {
        currentState = DownloadState.Succeed
        log(TAG, "currentState=$currentState")
        DownloadManager.dequeue(this)
    }


    /**
     * Starts the lazy job if needed, then suspends until it completes or is cancelled.
     */
    suspend fun join() {
        log(TAG, "downloadJob -> await")
        downloadJob.join()
    }

    override fun toString(): String {
        return "DownloadTask(mppManifest=$mppManifest)"
    }
}
