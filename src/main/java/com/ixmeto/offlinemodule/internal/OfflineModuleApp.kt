/*
 * Initializes the offline module once per process and schedules its background work. launch stores
 * the app context, version and Application in top-level properties and prunes finished WorkManager
 * records. In the main process, with grapeAgreement set, it then enqueues a periodic SyncWorker
 * and a one-time CleanWorker before initializing OfflineModuleRepository. sync reschedules the
 * same work on demand.
 */
package com.ixmeto.offlinemodule.internal

import android.app.Application
import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.utilities.SpUtil
import com.ixmeto.offlinemodule.internal.utilities.isInMainProcess
import com.ixmeto.offlinemodule.internal.utilities.log
import com.ixmeto.offlinemodule.internal.utilities.offlineLibraryVersion
import com.ixmeto.offlinemodule.internal.workers.CleanWorker
import com.ixmeto.offlinemodule.internal.workers.SyncWorker
import java.util.concurrent.TimeUnit

object OfflineModuleApp {
    private const val TAG = "OfflineModuleApp"
    /**
     * Set only after initialize returns, so a launch that throws leaves it false and the next
     * launch call retries.
     */
    private var initialized = false

    private fun enqueueWorkRequest() {
        log(TAG, "enqueueWorkRequest")
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val grapeSyncRequest =
            PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
                .addTag("offlineSyncWork")
                .setConstraints(constraints)
                .build()

        // Cancels the earlier tagged periodic request first, so repeated sync calls keep one sync
        // schedule instead of stacking several.
        WorkManager.getInstance(applicationContext).cancelAllWorkByTag("offlineSyncWork")
        WorkManager.getInstance(applicationContext).enqueue(grapeSyncRequest)
        WorkManager.getInstance(applicationContext).enqueue(
            OneTimeWorkRequest.Builder(CleanWorker::class.java).build()
        )
    }

    private fun initialize(context: Context){
        // Must come first, because appVersion, pruneWork and enqueueWorkRequest all read
        // applicationContext.
        applicationContext = context.applicationContext
        application = context.applicationContext as Application
        appVersion = applicationContext.packageManager.getPackageInfo(
            applicationContext.packageName,
            0
        ).versionName
        WorkManager.getInstance(applicationContext).pruneWork()

        log(TAG, "===[" + application.offlineLibraryVersion() + "]===")
        if (application.isInMainProcess() && SpUtil.grapeAgreement) {
            enqueueWorkRequest()
        }
        OfflineModuleRepository.initialize()
    }

    /**
     * runCatching returns any initialization exception as a Result instead of throwing it into the
     * caller.
     */
    fun launch(context: Context) = runCatching {
        if (initialized.not()) {
            initialize(context)
            initialized = true
        }
    }

    fun sync() = enqueueWorkRequest()
}
