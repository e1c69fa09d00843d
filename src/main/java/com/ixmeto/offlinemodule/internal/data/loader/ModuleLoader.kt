/*
 * Loads an offline module in one coroutine. It fetches the remote and built-in module info at the
 * same time, then either fails, reuses an installed copy, serves the local copy while upgrading in
 * the background, or downloads and installs the remote one. Progress, success and failure are
 * reported through the inherited notify methods. load() starts this job and stores it in the
 * inherited loaderJob, unless a previous job is still active.
 */
package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.data.repository.notRegisteredModule
import com.ixmeto.offlinemodule.internal.data.repository.unavailableModule
import com.ixmeto.offlinemodule.internal.utilities.confirmInstalled
import com.ixmeto.offlinemodule.internal.utilities.debug
import com.ixmeto.offlinemodule.internal.utilities.download
import com.ixmeto.offlinemodule.internal.utilities.downloadBackground
import com.ixmeto.offlinemodule.internal.utilities.installedRecord
import com.ixmeto.offlinemodule.internal.utilities.isSilenceUpgrade
import com.ixmeto.offlinemodule.internal.utilities.log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class ModuleLoader(
    offlineModule: OfflineModule,
    coroutineScope: CoroutineScope
) : Loader(offlineModule, coroutineScope) {

    companion object {
        private const val TAG = "Loader"
    }

    /**
     * 加载任务
     *
     * */
    private fun loadJob(): Job {

        // Catches any exception the load job does not handle itself and turns it into a LoadFailed
        // notification. CancellationException is skipped, so cancelling the job is not reported as
        // a failure. The notification runs in a new coroutine on coroutineScope, apart from the
        // job that failed.
        val errorHandler = CoroutineExceptionHandler { _, throwable ->
            log(TAG, "loadJob -> errorHandler: $throwable")
            if (throwable !is CancellationException) {
                coroutineScope.launch {
                    notifyFailed(
                        FailedReason.LoadFailed().apply {
                            message = "加载异常: ${throwable.message}"
                        }
                    )
                }
            }
        }

        // The handler is attached to this root launch, so an exception from either async lookup
        // below also ends up in errorHandler.
        return coroutineScope.launch(errorHandler + Dispatchers.Default) {
            log(TAG, "loaderJob -> start")

            // 初始化
            notifyProgress((1..5).random(), "初始化...")

            // Both lookups run at once on Dispatchers.Default. builtIn=false gives the remote info
            // and builtIn=true gives the local copy, matching how the log below labels them.
            val remoteModuleInfoDeferred = async(Dispatchers.Default) {
                OfflineModuleRepository.getModuleInfo(offlineModule, builtIn = false)
            }
            val localModuleInfoDeferred = async(Dispatchers.Default) {
                OfflineModuleRepository.getModuleInfo(offlineModule, builtIn = true)
            }

            notifyProgress((5..20).random(), "资源检测中...")

            // Both results are awaited before any branch is chosen, so the null branch can fall
            // back to the local copy.
            val mppManifest = remoteModuleInfoDeferred.await()
            val localMppManifest = localModuleInfoDeferred.await()
            log(
                TAG,
                "loaderJob -> localModuleInfo=$localMppManifest, remoteModuleInfo=$mppManifest"
            )

            notifyProgress((24..36).random(), "资源检测中...")
            // notRegisteredModule and unavailableModule are compared by equality. null means the
            // remote request itself failed. Any other value is a usable manifest.
            when (mppManifest) {
                notRegisteredModule -> {
                    //未在开发者平台注册
                    notifyFailed(FailedReason.NotRegistered().apply {
                        message = "离线包[moduleId=${offlineModule.moduleId}]尚未在平台注册"

                    })
                }
                unavailableModule -> {
                    //未配置离线包资源
                    notifyFailed(FailedReason.Unavailable().apply {
                        message = "未配置[moduleId=${offlineModule.moduleId}]离线包"
                    })
                    log(
                        TAG,
                        "[WARNING] unavailableModule, delete all ${offlineModule.moduleId} data"
                    )
                    // Stored data for the module is deleted only after the failure has been
                    // reported.
                    OfflineModuleRepository.deleteModule(offlineModule.moduleId)
                }
                // The local copy is used only if it exists and confirmInstalled() returns true.
                // Otherwise the load fails with a prompt to check the network.
                null -> {
                    //获取失败，服务器各种异常

                    //如果本地（缓存）存在，直接使用本地资源
                    if (localMppManifest != null && localMppManifest.confirmInstalled()) {
                        debug(TAG, "loaderJob -> success! load from local")
                        notifySucceed(localMppManifest)
                    } else {
                        debug(TAG, "loaderJob -> failed! local and remote not found")
                        notifyFailed(FailedReason.LoadFailed().apply {
                            message = "获取[moduleId=${offlineModule.moduleId}]离线包资源失败，请检查网络后重试"
                        })
                    }
                }
                else -> {

                    // If the remote manifest already has an install record, that record is used
                    // and nothing is downloaded.
                    val mppResult = mppManifest.installedRecord()
                    if (mppResult != null) {
                        //缓存已有
                        log(TAG, "loaderJob -> success! remote already installed")
                        notifySucceed(mppResult)
                        return@launch
                    }

                    // A silent upgrade needs a confirmed local install. The caller gets the local
                    // copy right away while the remote one downloads in the background.
                    if (mppManifest.isSilenceUpgrade
                        && localMppManifest != null
                        && localMppManifest.confirmInstalled()
                    ) {
                        //正常静默升级，如果本地资源存在，先用本地资源，然后加载远端资源
                        log(
                            TAG,
                            "loaderJob -> success! silence upgrade, use local and download remote"
                        )
                        mppManifest.downloadBackground()
                        notifySucceed(localMppManifest)
                        return@launch
                    }

                    val downloadTask = mppManifest.download(coroutineScope)

                    //加载进度  初始
                    val stage1Percent = (40..50).random()

                    // Download progress is scaled into the range from stage1Percent up. For
                    // example, with stage1Percent 40 and percent() 50: 50*60/100+40 = 70.
                    // distinctUntilChanged drops repeated progress values.
                    val progressJob = coroutineScope.launch {
                        downloadTask.progress().distinctUntilChanged().onEach {
                            notifyProgress(
                                ((it.percent() * (100 - stage1Percent) / 100) + stage1Percent).toInt(),
                                "资源下载中"
                            )
                        }.collect()
                    }
                    // Waits for the download to end. The progress collector is then cancelled so
                    // it stops once the task is done.
                    downloadTask.join()
                    progressJob.cancel()

                    // The install record is read again after the download. The load fails if the
                    // download did not succeed or no record exists, using
                    // downloadTask.failedReason when it is present.
                    val result = mppManifest.installedRecord()

                    if (!downloadTask.isSucceed || result == null) {
                        //加载资源失败
                        notifyFailed(FailedReason.LoadFailed().apply {
                            message = (downloadTask.failedReason
                                ?: "资源文件下载失败，请检查网络后重试")
                        })
                        return@launch
                    }
                    notifySucceed(result)

                }

            }
        }


    }

    override fun load() {

        debug(TAG, "load -> begin")

        // Returns early while a job is still active, so repeated calls never start loads side by
        // side.
        loaderJob?.let {
            if (it.isActive) {
                debug(TAG, "load -> already active")
                return
            }
        }

        // Any previous job is already finished here, so cancelling it only clears it before the
        // new job replaces it.
        loaderJob?.cancel();
        loaderJob = loadJob()
        debug(TAG, "load -> end")
    }

}
