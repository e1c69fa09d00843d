/*
 * Keeps a registry of download tasks keyed by tag and a channel served by a fixed pool of workers.
 * enqueue registers a task and then either runs it in the caller's coroutine or hands it to a
 * worker. Before running a task, a worker checks that the task is still registered, so a task
 * dequeued while waiting is skipped.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.utilities.log
import com.ixmeto.offlinemodule.internal.utilities.tag
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

object DownloadManager {

    private const val TAG = "DownloadManager"

    private const val DOWNLOAD_WORKER_COUNT = 3

    private val taskMap = ConcurrentHashMap<String, DownloadTask>()

    /**
     * Created with no capacity argument, so send suspends until a worker takes the task; with all
     * workers busy, enqueue waits.
     */
    internal val channel: Channel<DownloadTask> = Channel()

    init {
        // Start a fixed number of workers that consume queued tasks
        GlobalScope.launch {
            repeat(DOWNLOAD_WORKER_COUNT) {
                launch {
                    channel.consumeEach {
                        // Skips tasks removed from taskMap after they were sent.
                        if (it.contain()) {
                            it.run()
                        }
                    }
                }
            }
        }
    }

    internal fun DownloadTask.contain(): Boolean {
        return taskMap[tag()] != null
    }

    fun getTask(tag: String): DownloadTask? {
        val task = taskMap[tag]
        log(TAG, "getTask[$tag]=$task, isActive=${task?.isActive}")
        // A task that is registered but no longer active is removed and reported as null, so
        // callers only get running or pending tasks.
        return if (task?.isActive == false) {
            task.remove()
            null
        } else {
            task
        }
    }

    fun dequeue(task: DownloadTask) {
        log(TAG, "dequeue $task")
        taskMap.remove(task.tag())
    }

    suspend fun enqueue(task: DownloadTask, startNow: Boolean) {
        log(TAG, "enqueue startNow=$startNow, task=$task")
        taskMap[task.mppManifest.tag()] = task
        if (startNow) {
            // Runs in the caller's coroutine, outside the worker pool's limit of
            // DOWNLOAD_WORKER_COUNT.
            task.run()
        } else {
            channel.send(task)
        }
    }
}
