/*
 * Runs Cleaner.cleanUp as a WorkManager job on the IO dispatcher and reports success, or failure
 * when cleanUp throws.
 */
package com.ixmeto.offlinemodule.internal.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixmeto.offlinemodule.internal.data.cleaner.Cleaner
import com.ixmeto.offlinemodule.internal.utilities.Logger
import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CleanWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    companion object {
        private const val TAG = "CleanWorker"
    }

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            try {
                log(TAG, "doWork")
                Cleaner.cleanUp()
                Result.success()
            } catch (e: Exception) {
                Logger.d(TAG, "doWork ex=$e")
                Result.failure()
            }
        }
    }

}
