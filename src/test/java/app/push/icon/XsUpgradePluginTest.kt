/*
 * Runs the upgrade plugin on the launcher's Flutter engine under Robolectric, through the
 * xs_upgrade_plugin channel. One test reads the app info and follows the download notification
 * from an ongoing progress bar to a finished notice. The other writes a file and checks that
 * install answers success and starts an ACTION_VIEW activity.
 */
package app.push.icon

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import app.main.Dart
import app.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class XsUpgradePluginTest {
    @Test
    fun launcherEngineGivesAppInfoAndShowsDownloadProgress() {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(launcher.flutterEngine!!)
        val info = dart.invoke("xs_upgrade_plugin", "getAppInfo").value as Map<*, *>
        assertEquals(listOf("app.main", "1.0.0", "1"), listOf(info["packageName"], info["versionName"], info["versionCode"]))
        val notices = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        assertEquals(Dart.Reply("success"), dart.invoke("xs_upgrade_plugin", "notifyProgress", mapOf("progress" to 40), waitMs = 0))
        // single() shows that only one notification exists, so the 100 update below must change it
        // in place rather than add a second.
        val n = notices.allNotifications.single()
        assertEquals(40, n.extras.getInt("android.progress"))
        assertEquals(true, n.extras.getCharSequence("android.text")!!.startsWith("正在下载 "))
        // At 100 the bar goes away (progressMax 0), the text becomes the app label plus the
        // completion suffix, and the ongoing flag is cleared so the notice can be dismissed.
        dart.invoke("xs_upgrade_plugin", "notifyProgress", mapOf("progress" to 100), waitMs = 0)
        val done = notices.allNotifications.single()
        assertEquals(0, done.extras.getInt("android.progressMax"))
        assertEquals("${launcher.applicationInfo.loadLabel(launcher.packageManager)} 下载完成", done.extras.getCharSequence("android.text"))
        assertEquals(0, done.flags and Notification.FLAG_ONGOING_EVENT)
    }

    @Test
    fun installOpensTheInstallerAndReplies() {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val apk = File(launcher.getExternalFilesDir(""), "app.apk").apply { writeText("apk") }
        assertEquals(Dart.Reply("success"), Dart(launcher.flutterEngine!!).invoke("xs_upgrade_plugin", "install", mapOf("path" to apk.path)))
        assertEquals(Intent.ACTION_VIEW, shadowOf(launcher).nextStartedActivity.action)
    }
}
