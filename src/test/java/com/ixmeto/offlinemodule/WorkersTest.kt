/*
 * Runs the module's background jobs through WorkManager's test driver and checks their effects on
 * disk, the database and the test server. Each test prepares state first, such as published
 * packages, stale files, an asset APK or preferences, and only then calls start(). The start is
 * what schedules the sync and clean work and installs built-in packages. Results appear on
 * background threads, so assertions sit behind OfflineTestSupport.await polls.
 */
package com.ixmeto.offlinemodule

import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixmeto.offlinemodule.internal.api.httpClient
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.utilities.LOG_ROOT_DIR
import com.ixmeto.offlinemodule.internal.utilities.Logger
import com.ixmeto.offlinemodule.internal.utilities.SpUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The start schedules the sync and clean workers, which run under WorkManager's test driver. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    @Test
    fun syncWorkerDownloadsAppManifestModulesAndCleanWorkerDropsOldDownloads() {
        val server = OfflineTestSupport.server
        val routes = OfflineTestSupport.routes
        routes.publish("sync", "prod", "2.0.0", "https://sync.example/index.html", 0, mapOf("index.html" to "s".toByteArray()), null)
        // Adds the entry to the app manifest the server returns, so the sync has a module to
        // fetch.
        routes.onlineEntries["https://sync.example/index.html"] = "sync"
        // A download stamped 4 days old (345600000 ms) is created before start, so the clean
        // worker scheduled there finds it.
        val old = File(RuntimeEnvironment.getApplication().filesDir, "offline_module/download/prod/x/old.zip").apply {
            parentFile!!.mkdirs()
            writeText("old")
            setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L)
        }
        // agreement = true lets the start schedule both workers.
        val app = OfflineTestSupport.start(agreement = true)

        OfflineTestSupport.await("old download cleaned") { !old.exists() }
        val sync = WorkManager.getInstance(app).getWorkInfosByTag("offlineSyncWork").get().single()
        // The sync must be periodic and need a connected network.
        assertTrue(sync.periodicityInfo != null && sync.constraints.requiredNetworkType == NetworkType.CONNECTED)
        val manifestCalls = { server.log.count { it.contains("module/getAppManifest") } }
        val before = manifestCalls()
        // Marking the constraints and the period as met makes the periodic work run now instead of
        // waiting for its interval.
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            setAllConstraintsMet(sync.id)
            setPeriodDelayMet(sync.id)
        }
        OfflineTestSupport.await("sync installed") {
            runBlocking(Dispatchers.IO) { OfflineModuleRepository.getAllModuleInfo("prod", "sync").isNotEmpty() }
        }
        // A single sync run makes exactly one app-manifest request.
        assertEquals(before + 1, manifestCalls())
        // The sync also stores the online entries, mapping the entry URL to its module id.
        assertEquals("sync", OfflineModuleRepository.getUrlModuleId("https://sync.example/index.html"))
    }

    @Test
    fun builtInPackagesAreInstalledAfterAnAppUpgrade() {
        val app = RuntimeEnvironment.getApplication()
        // The record's zip holds the same package bytes the server serves.
        val home = OfflineTestSupport.routes.publish("home", "prod", "3.0.0", "https://home.example/index.html", 0,
            mapOf("index.html" to "h".toByteArray()), null)
        // The APK's assets/offline_resource: a package and the app manifest.
        val apk = File(app.cacheDir, "assets.apk")
        // Builds a zip laid out like an APK, holding the home package and a builtIn app manifest
        // under assets/offline_resource.
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/offline_resource/home.zip"))
            zip.write(home.zip)
            zip.putNextEntry(ZipEntry("assets/offline_resource/app.manifest"))
            zip.write("""{"builtIn":true,"name":"app.main","version":"1.0.0","onlineEntries":{"https://home.example/index.html":"home"}}""".toByteArray())
        }
        // addAssetPath is reached by reflection to add the zip's assets to the app's AssetManager.
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(app.assets, apk.path)
        applicationContext = app
        // A stored last version of 0.9.0 makes the start handle this as an app upgrade.
        SpUtil.lastVersion = "0.9.0"

        OfflineTestSupport.start()
        OfflineTestSupport.await("built-in home installed") {
            // builtIn marks rows installed from assets, so only such a row ends the wait.
            runBlocking(Dispatchers.IO) { OfflineModuleRepository.getAllModuleInfo("prod", "home").any { it.builtIn } }
        }
        OfflineTestSupport.await("built-in app manifest") {
            runBlocking(Dispatchers.IO) { OfflineModuleRepository.getAppManifest(false)?.onlineEntries?.get("https://home.example/index.html") == "home" }
        }
        // After the built-in install, the stored last version is advanced to 1.0.0.
        assertEquals("1.0.0", SpUtil.lastVersion)
    }

    @Test
    fun errorLogRotatesIntoTheUploadFileAndIsUploaded() {
        val app = OfflineTestSupport.start(agreement = true)
        app.getSharedPreferences("xs_shared_preference", 0).edit()
            .putString("grape_setting.feedback_url", OfflineTestSupport.server.baseUrl() + "api/upload/addFeedback").commit()
        val uploads = OfflineTestSupport.routes.uploads
        // The message is written to the error log, and the test waits until an upload carries it.
        Logger.e("WorkersTest", "something broke")
        OfflineTestSupport.await("log uploaded") { uploads.any { String(it).contains("something broke") } }
        val upload = File(LOG_ROOT_DIR, "offline_module_upload.txt")
        // The upload file is removed once the server answers with code 200.
        OfflineTestSupport.await("upload file deleted after code 200") { !upload.exists() }
        // The upload also names the error log it came from.
        assertTrue(String(uploads.last()).contains("offline_module_error_log"))
    }

    @Test
    fun withoutAFeedbackSettingAReleaseBuildUploadsToTheReleaseEndpoint() {
        val app = OfflineTestSupport.start(agreement = true)
        // Masking off FLAG_DEBUGGABLE makes the app look like a release build while keeping every
        // other flag.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        // The endpoints are not on this machine: the client answers uploads itself and records where they went.
        val urls = mutableListOf<String>()
        // The current client is kept so the finally block can put it back.
        val client = httpClient
        val api = Class.forName("com.ixmeto.offlinemodule.internal.api.ApiServiceKt")
        // Swaps in a copy of the client whose interceptor records each URL and answers 200 with a
        // JSON body itself, so no request leaves the machine.
        OfflineTestSupport.lazyValue(api, "httpClient\$delegate", client.newBuilder().addInterceptor { chain ->
            synchronized(urls) { urls.add(chain.request().url().toString()) }
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), """{"code":200,"message":"ok"}""")).build()
        }.build())
        try {
            Logger.e("WorkersTest", "release build broke")
            OfflineTestSupport.await("log uploaded") { synchronized(urls) { urls.isNotEmpty() } }
            // With no feedback_url stored, a release build must send its first upload to the
            // release feedback endpoint.
            assertEquals("https://feedback.example/api/upload/addFeedback", synchronized(urls) { urls.first() })
        } finally {
            // Restores the original client even when an assertion fails, so later tests reach the
            // test server again.
            OfflineTestSupport.lazyValue(api, "httpClient\$delegate", client)
        }
    }
}
