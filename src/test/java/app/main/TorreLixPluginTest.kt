/*
 * Launches the main activity under Robolectric and calls its Flutter engine over the
 * back_to_desktop channel. getPlatformVersion answers a string starting with Android, torreLix
 * answers success with true, and an unknown method answers notImplemented.
 */
package app.main

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TorreLixPluginTest {
    @Test
    fun launcherEngineAnswersBackToDesktop() {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(launcher.flutterEngine!!)
        val channel = "com.ixmeto.flutter.back_to_desktop"
        assertTrue(dart.invoke(channel, "getPlatformVersion").value.toString().startsWith("Android "))
        assertEquals(Dart.Reply("success", true), dart.invoke(channel, "torreLix"))
        assertEquals("notImplemented", dart.invoke(channel, "nope").kind)
    }
}
