/*
 * Keeps app and module manifest records in the local database in step with their files on disk.
 * Lookups read from the two DAOs, and most keep only records whose confirmInstalled() check
 * passes. App manifests are also mirrored into a volatile in-memory list, which an observer
 * started on first use of the object keeps current. Built-in resources come from the assets
 * offline_resource folder: old built-in rows and files are cleared, app.manifest is parsed and
 * inserted, and each zip is hashed, unzipped under BUILT_IN_ROOT_DIR, and its mpp.manifest stored.
 * Deleting a module removes its row and then its install directory.
 */
package com.ixmeto.offlinemodule.internal.data.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.application
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.BUILT_IN_ROOT_DIR
import com.ixmeto.offlinemodule.internal.utilities.Logger
import com.ixmeto.offlinemodule.internal.utilities.MD5
import com.ixmeto.offlinemodule.internal.utilities.cleanDirectory
import com.ixmeto.offlinemodule.internal.utilities.confirmInstalled
import com.ixmeto.offlinemodule.internal.utilities.insert
import com.ixmeto.offlinemodule.internal.utilities.installDir
import com.ixmeto.offlinemodule.internal.utilities.ioScope
import com.ixmeto.offlinemodule.internal.utilities.isInMainProcess
import com.ixmeto.offlinemodule.internal.utilities.log
import com.ixmeto.offlinemodule.internal.utilities.unzipFile
import com.ixmeto.offlinemodule.internal.utilities.upgraded
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.lang.reflect.Type

internal object LocalDataSource {
    private const val TAG = "LocalDataSource"

    private val appManifestDao = AppDatabase.getInstance().appManifestDao()
    private val mppManifestDao = AppDatabase.getInstance().mppManifestDao()

    @Volatile
    private var appManifestList: List<AppManifest> = emptyList()

    init {
        ioScope().launch {
            // Invalid rows are purged in the same coroutine before observation starts, so the
            // first list the observer caches excludes them.
            appManifestDao.deleteInvalid()
            
            appManifestDao.queryAllFlow().collect {
                appManifestList = it
                log(TAG, "observe appManifestList=$appManifestList")
            }
            
            val allModules = mppManifestDao.getAll()
            allModules.forEach { it.confirmInstalled() }
        }
    }

    fun getAppManifests(refresh: Boolean): List<AppManifest> {
        // When refresh is true this returns the cached list, which the observer replaces with each
        // new table state, so a list a caller holds never changes. When it is false the table is
        // queried synchronously.
        return if (refresh) appManifestList else appManifestDao.queryAll()
    }

    fun getModuleInfo(offlineModule: OfflineModule): MppManifest? {
        val result = runCatching {
            val version = offlineModule.moduleVersion
            // A null or empty moduleVersion queries by id and env only; any other value also
            // matches on version. A null envName makes !! throw, which runCatching turns into a
            // logged warning and a null result.
            val moduleList = if (version.isNullOrEmpty()) {
                mppManifestDao.getSpecifiedModule(offlineModule.moduleId, offlineModule.envName!!)
            } else {
                mppManifestDao.getSpecifiedModuleByVersion(offlineModule.moduleId, offlineModule.envName!!, offlineModule.moduleVersion!!)
            }
            // Returns the first record, in DAO order, whose confirmInstalled() passes, or null if
            // none do.
            moduleList.firstOrNull { it.confirmInstalled() }
        }
        if (result.isFailure) Logger.w(TAG, "getModuleInfo -> failed ${result.exceptionOrNull()?.message}")
        val mppManifest = result.getOrNull()
        Logger.d(TAG, "getModuleInfo -> mppManifest=$mppManifest")
        return mppManifest
    }

    fun getAllModuleInfo(env: String, moduleId: String): List<MppManifest> {
        // The parameter order differs from the DAO call: env comes first here but is passed
        // second.
        return mppManifestDao.getSpecifiedModule(moduleId, env).filter { it.confirmInstalled() }
    }

    fun getAllModuleInfoByMd5(moduleId: String, envName: String, md5: String): List<MppManifest> {
        return mppManifestDao.getSpecifiedModuleByMd5(moduleId, envName, md5).filter { it.confirmInstalled() }
    }

    fun getModuleInfoFlow(moduleId: String, envName: String, moduleVersion: String?): Flow<List<MppManifest>> {
        // Unlike the list lookups, the emitted records are not filtered by confirmInstalled().
        return if (moduleVersion.isNullOrEmpty()) {
            mppManifestDao.getSpecifiedModuleFlow(moduleId, envName)
        } else {
            mppManifestDao.getSpecifiedModuleByVersionFlow(moduleId, envName, moduleVersion)
        }
    }

    fun initBuiltInResource() {
        // Runs only when upgraded(application) holds and only in the main process, so other
        // processes never clear or re-extract built-in files.
        if (upgraded(application) && application.isInMainProcess()) {
            ioScope().launch {
                log(TAG, "initBuiltInResource")
                runCatching {
                    // Clearing old built-in rows and the extraction folder before re-reading the
                    // assets means an asset dropped from the package leaves no record or files
                    // behind.
                    mppManifestDao.deleteBuiltIn()
                    appManifestDao.deleteBuiltIn()

                    File(BUILT_IN_ROOT_DIR).cleanDirectory()

                    // 获取assets/offline_resource目录下所有zip文件，解压到临时目录中
                    val assetFiles = applicationContext.assets.list("offline_resource")
                    log(TAG, "initialize -> assetFiles=${assetFiles?.contentToString()}")
                    // assets.list can return null; a null or empty listing skips all built-in
                    // setup.
                    if (!assetFiles.isNullOrEmpty()) {
                        if (assetFiles.contains("app.manifest")) {
                            val filePath =
                                "offline_resource" + File.separator + "app.manifest"
                            // This helper and initBuiltInOfflineModule each launch their own
                            // coroutine, so the app manifest and the modules are processed
                            // concurrently, and this block finishes before they do.
                            initBuiltInAppManifest(filePath)
                        }
                        val moduleList = mutableListOf<String>()
                        assetFiles.forEach {
                            if (it.endsWith(".zip")) moduleList.add(it)
                        }
                        if (moduleList.isNotEmpty()) {
                            initBuiltInOfflineModule(moduleList)
                        }
                    }
                }
            }
        }
    }

    private fun initBuiltInAppManifest(appManifestFile: String) {
        ioScope().launch {
            applicationContext.assets.open(appManifestFile).use { inputStream ->
                JsonReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { jsonReader ->
                    val type: Type = object : TypeToken<AppManifest>() {}.type
                    val appManifest = Gson().fromJson<AppManifest>(jsonReader, type)
                    appManifest.insert(true)
                }
            }
        }
    }

    private fun initBuiltInOfflineModule(moduleFiles: List<String>) {
        ioScope().launch {
            val mppManifestList = moduleFiles.map {
                // Each zip is parsed in its own async. parseBuiltInOfflineModule catches its own
                // errors and returns null, so one bad archive does not fail awaitAll and is
                // dropped by filterNotNull.
                async {
                    parseBuiltInOfflineModule("offline_resource" + File.separator + it)
                }
            }.awaitAll().filterNotNull()
            log(TAG, "initBuiltInOfflineModule -> mppManifestList=$mppManifestList")
            // All parsed manifests go in as one batch insert, which is skipped when none parsed.
            if (mppManifestList.isNotEmpty()) {
                AppDatabase.getInstance().mppManifestDao().insert(mppManifestList)
            }
        }
    }

    private fun parseBuiltInOfflineModule(moduleFile: String): MppManifest? {
        // Assigned inside runCatching and read after it. It stays null on an empty hash, a failed
        // unzip, a failed confirmInstalled() check or any exception.
        var mppManifest: MppManifest? = null
        val result = runCatching {
            // The asset is opened twice because hashing consumes the stream; the second open feeds
            // the unzip.
            val md5 = applicationContext.assets.open(moduleFile).use {
                MD5.getMD5(it, 4096)
            }
            log(TAG, "parseBuiltInOfflineModule -> md5=$md5")
            // A null or empty hash ends the lambda early, leaving mppManifest null.
            if (md5.isNullOrEmpty()) return@runCatching

            applicationContext.assets.open(moduleFile).use { inputStream ->
                val unzipDstDir = BUILT_IN_ROOT_DIR + File.separator + md5
                val mppManifestLocalPath = unzipDstDir + File.separator + "mpp.manifest"

                mppManifest = if (unzipFile(inputStream, unzipDstDir)) {
                    val jsonReader = JsonReader(FileReader(mppManifestLocalPath))
                    val mppManifestType = object : TypeToken<MppManifest>() {}.type
                    val manifest = Gson().fromJson<MppManifest>(jsonReader, mppManifestType)
                    // builtIn and md5 are set before confirmInstalled() runs, and the manifest is
                    // kept only if that check passes.
                    manifest.builtIn = true
                    manifest.md5 = md5
                    if (manifest.confirmInstalled()) manifest else null
                } else null
            }
        }

        if (result.isFailure) log(TAG, "parseBuiltInOfflineModule -> failed! ${result.exceptionOrNull()?.message}")
        log(TAG, "parseBuiltInOfflineModule -> result=$mppManifest")

        return mppManifest
    }

    fun deleteAllModule(moduleId: String) {
        // Each record goes through deleteModule, which swallows its own failures, so one failed
        // delete does not stop the rest.
        mppManifestDao.getAllSpecifiedModule(moduleId).forEach {
            deleteModule(it)
        }
    }

    fun deleteModule(module: MppManifest) {
        log(TAG, "deleteModule $module")

        // The row is deleted before the directory. If the database delete throws, runCatching
        // stops there and the files stay on disk.
        runCatching {
            AppDatabase.getInstance().mppManifestDao().delete(module)
            module.installDir().deleteRecursively()
        }
    }
}
