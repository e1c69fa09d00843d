/*
 * Checks the rules the module rests on without downloads. Install dirs are filled by writing files
 * directly, and database rows are inserted directly. manifest() fills the MppManifest constructor
 * with fixed values around the id, version, entry URL and maps. withFiles() writes each path as a
 * file under that manifest's install dir, so a lookup result can be compared as a relative path.
 */
package com.ixmeto.offlinemodule

import com.ixmeto.offlinemodule.internal.appVersion
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.data.loader.Loader
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.LocalDataSource
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.utilities.getCharsetName
import com.ixmeto.offlinemodule.internal.utilities.getMimeType
import com.ixmeto.offlinemodule.internal.utilities.insert
import com.ixmeto.offlinemodule.internal.utilities.installDir
import com.ixmeto.offlinemodule.internal.downloader.NormalDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import okhttp3.MediaType
import okhttp3.ResponseBody
import retrofit2.Response
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Rules the offline module rests on: URL → file mapping with its wildcard rules, and install-dir cleanup. */
@RunWith(RobolectricTestRunner::class)
class OfflineRulesTest {

    private fun manifest(moduleId: String, version: String, resourceMap: Map<String, String>, ruleMap: Map<String, String>? = null) =
        MppManifest(false, "prod", moduleId, null, "md5-$moduleId-$version", version, "https://$moduleId.example/index.html",
            0, null, resourceMap, ruleMap)

    /**
     * Parent dirs are created first because paths such as lib/vendor.js are nested. Each file's
     * content is its own path. The manifest is returned for chaining.
     */
    private fun MppManifest.withFiles(vararg paths: String) = apply {
        paths.forEach { File(installDir(), it).apply { parentFile!!.mkdirs() }.writeText(it) }
    }

    @Test
    fun urlMappingAndWildcardRules() {
        OfflineTestSupport.start()
        // linkedMapOf keeps insertion order, so the rules reach the repository in the order
        // written here.
        val rules = linkedMapOf("*vendor*" to "lib/vendor.js", "https://map.example/static/*" to "assets/*")
        val m = manifest("map", "1.0.0", mapOf("https://map.example/index.html" to "index.html"), rules)
            .withFiles("index.html", "lib/vendor.js", "assets/a.png")
        // findModuleResource returns an absolute path; stripping the install dir and its slash
        // leaves the relative path to compare.
        fun find(url: String) = OfflineModuleRepository.findModuleResource(url, m)?.removePrefix(m.installDir().absolutePath + "/")

        // An exact resourceMap entry still matches with a query string appended.
        assertEquals("index.html", find("https://map.example/index.html?from=app"))
        // A * at both ends matches anywhere in the URL, so a vendor.min.js from another host maps
        // to the one vendor file.
        assertEquals("lib/vendor.js", find("https://cdn.example/js/vendor.min.js?v=3"))
        // A request under static/img goes through the static-prefix rule and resolves to
        // assets/a.png.
        assertEquals("assets/a.png", find("https://map.example/static/img/a.png"))
        // A rule that points at no file, and a module that is not loaded, give nothing.
        assertNull(find("https://map.example/static/none.js"))
        assertNull(OfflineModuleRepository.findModuleResource("https://map.example/index.html", null))

        // The MIME type and charset follow the extension: html gets UTF-8, while png gets no
        // charset at all.
        assertEquals("text/html" to "UTF-8", "x/index.html".let { it.getMimeType() to it.getCharsetName() })
        assertEquals("image/png" to null, "x/a.png".let { it.getMimeType() to it.getCharsetName() })
    }

    @Test
    fun progressRepliesAreSnapshotsThatDistinctUntilChangedLetsThrough() {
        OfflineTestSupport.start()
        val downloader = NormalDownloader(manifest("progress", "1.0.0", emptyMap()), CoroutineScope(Dispatchers.IO))
        runBlocking {
            // If currentProgress handed back one shared mutable object, before would read 4096
            // after the download, and distinctUntilChanged would drop the second value as equal.
            // The list 0 then 4096 shows that each call returns its own snapshot.
            val before = downloader.currentProgress()
            // A 4096-byte body is fed in directly, so no network is involved.
            downloader.download(Response.success(ResponseBody.create(MediaType.parse("application/zip"), ByteArray(4096))))
            val after = downloader.currentProgress()
            assertEquals(0L, before.downloadSize)
            assertEquals(listOf(0L, 4096L), flowOf(before, after).distinctUntilChanged().toList().map { it.downloadSize })
        }
    }

    @Test
    fun cleanupKeepsTheNewestTwoAndActiveModules() {
        OfflineTestSupport.start()
        // Four versions of one module, each with its own install dir holding index.html and
        // mpp.manifest.
        val versions = listOf("1.0.0", "1.1.0", "1.2.0", "1.3.0").map {
            manifest("clean", it, mapOf("https://clean.example/index.html" to "index.html")).withFiles("index.html", "mpp.manifest")
        }
        runBlocking(Dispatchers.IO) { versions.forEach { AppDatabase.getInstance().mppManifestDao().insert(it) } }

        // Opening the oldest makes it active, which cleans the install dir of the module.
        Loader.addActiveModule(versions[0])
        // Cleanup runs in the background, so the test polls until the 1.1.0 dir has gone.
        OfflineTestSupport.await("1.1.0 deleted") { !versions[1].installDir().exists() }
        val left = runBlocking(Dispatchers.IO) { OfflineModuleRepository.getAllModuleInfo("prod", "clean").map { it.version } }
        // Of four versions, the newest two stay, 1.0.0 stays because it is active, and only 1.1.0
        // is removed; the list comes back newest first.
        assertEquals(listOf("1.3.0", "1.2.0", "1.0.0"), left)
    }

    @Test
    fun aHeldAppManifestListKeepsItsRowsWhenTheTableChanges() {
        val app = OfflineTestSupport.start()
        // Stores an app manifest whose only online entry maps a fixed URL to the given module id.
        fun store(moduleId: String) = runBlocking(Dispatchers.IO) {
            AppManifest(false, app.packageName, appVersion, null, null, mapOf("https://held.example/" to moduleId)).insert()
        }
        // The id mapped to that URL shows which stored row the cached list currently reflects.
        fun cachedModuleId() = LocalDataSource.getAppManifests(true).firstNotNullOfOrNull { it.onlineEntries["https://held.example/"] }
        store("a")
        OfflineTestSupport.await("a observed") { cachedModuleId() == "a" }
        val held = LocalDataSource.getAppManifests(true)
        // held is the list object handed out now, and before is a copy of its rows. After the
        // table changes, held must still equal the copy, so a refresh must never modify a list
        // already returned.
        val before = held.toList()

        store("b")
        OfflineTestSupport.await("b observed") { cachedModuleId() == "b" }
        assertEquals(before, held)
    }
}
