/*
 * Refreshes the app manifest and then checks each module ID it lists. A module reported as
 * unavailable is deleted, and a valid module with no installed record gets a background download.
 * If the refresh returns null, the manifest from getAppManifest(false) is used instead. Per-module
 * work runs in coroutines launched on ioScope, and doWork starts them but does not wait for them.
 */
package com.ixmeto.offlinemodule.internal.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.data.cleaner.Cleaner
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.data.repository.unavailableModule
import com.ixmeto.offlinemodule.internal.utilities.ioScope
import com.ixmeto.offlinemodule.internal.utilities.isValid
import com.ixmeto.offlinemodule.internal.utilities.log
import com.ixmeto.offlinemodule.internal.utilities.installedRecord
import com.ixmeto.offlinemodule.internal.utilities.downloadBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SyncWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "SyncWorker"
    }

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            log(TAG, "doWork")
            try {
                // sync appManifest
                val appManifest = syncAppManifest()
                // sync mppManifest
                appManifest?.let {
                    // Module IDs come from the manifest's onlineEntries values. With none, no
                    // module is checked and the run still succeeds.
                    if (it.onlineEntries.values.isNotEmpty()) {
                        syncMppManifest(ArrayList(it.onlineEntries.values))
                    }
                }
                // Success here only means the manifest step and the launches finished. Exceptions
                // inside the launched module jobs are not caught by this try.
                Result.success()
            } catch (e: Exception) {
                log(TAG, "doWork ex=$e")
                Result.failure()
            }

        }

    }

    private suspend fun syncAppManifest(): AppManifest? {
        var appManifest: AppManifest? = OfflineModuleRepository.syncAppManifest()
        if (appManifest == null) { // sync failure
            appManifest = OfflineModuleRepository.getAppManifest(false)
        }
        log(TAG, "syncAppManifest -> appManifest=$appManifest")
        return appManifest
    }

    private suspend fun syncMppManifest(allModuleIds: List<String>) {
        log(TAG, "syncMppManifest -> allModuleIds=$allModuleIds")
        allModuleIds.forEach { moduleId ->
            ioScope().launch {
                val moduleInfo = OfflineModuleRepository.getModuleInfo(OfflineModule(moduleId, "prod", null), false)
                // Matched by equality with the unavailableModule value, so this branch is tested
                // before the null check below.
                if (moduleInfo == unavailableModule) {
                    log(TAG, "syncMppManifest -> $moduleId is unavailableModule")
                    OfflineModuleRepository.deleteModule(moduleId)
                } else if (moduleInfo != null && moduleInfo.isValid() && moduleInfo.installedRecord() == null) {
                    log(TAG, "syncMppManifest -> start download $moduleInfo")
                    Cleaner.cleanInstallDir(moduleInfo)
                    moduleInfo.downloadBackground()
                }
            }
        }
    }

}
