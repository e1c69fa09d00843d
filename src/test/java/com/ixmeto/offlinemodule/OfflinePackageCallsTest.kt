/*
 * Invokes the xs_webview_plugin methods through the Dart helper on MainActivity's Flutter engine
 * and checks their effects: initOfflinePackage stores the env, and updateOfflinePackage enqueues
 * the sync work that start() without the agreement flag leaves out.
 */
package com.ixmeto.offlinemodule

import androidx.work.WorkManager
import app.main.Dart
import app.main.MainActivity
import com.ixmeto.offlinemodule.internal.utilities.SpUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Dart's initOfflinePackage and updateOfflinePackage on xs_webview_plugin reach the offline module. */
@RunWith(RobolectricTestRunner::class)
class OfflinePackageCallsTest {
    @Test
    fun initSetsTheEnvAndUpdateSchedulesTheSync() {
        val app = OfflineTestSupport.start()
        val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!)

        val init = dart.invoke("xs_webview_plugin", "initOfflinePackage", mapOf("env" to "test", "path" to "", "appId" to app.packageName))
        assertEquals(Dart.Reply("success", true), init)
        assertEquals("test", SpUtil.grapeEnv)
        // A module built with a null env takes its env name from the stored setting, so init must
        // reach both.
        assertEquals("test", OfflineModule("shop", null, null).envName)

        // Without the user's agreement the start schedules nothing; the update asks for a sync.
        val sync = { WorkManager.getInstance(app).getWorkInfosByTag("offlineSyncWork").get() }
        assertEquals(0, sync().size)
        assertEquals(Dart.Reply("success", true), dart.invoke("xs_webview_plugin", "updateOfflinePackage", emptyMap<String, Any>()))
        assertEquals(1, sync().size)
    }
}
