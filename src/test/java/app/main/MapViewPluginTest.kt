/*
 * Checks the map plugin's getLocation through the launcher's engine. A GPS fix at 31.2304,
 * 121.4737 is simulated before launch, and the location permission prompt is answered by handing a
 * result back to the launcher. setUp agrees to privacy through initPrivacy first. Only late
 * replies to getLocation are kept, so calls made meanwhile never reach late.
 */
package app.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MapViewPluginTest {
    /**
     * The map plugin's method channel name.
     */
    private val channel = "evvirex_mapview"
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var launcher: MainActivity
    private lateinit var dart: Dart
    /**
     * Late replies to getLocation only, as kind and value, so tests can check for an error as well
     * as a value.
     */
    private val late = mutableListOf<Dart.Reply>()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // The fix is set before the activity starts and is stamped with the current time.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2304; longitude = 121.4737; time = System.currentTimeMillis()
        })
        launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = Dart(launcher.flutterEngine!!)
        // Replies to any other method are dropped, so the setAppKey call made meanwhile leaves
        // late untouched.
        dart.onLateReply = { _, method, reply -> if (method == "getLocation") late.add(reply) }
        // All three privacy flags are true. aLocationClientThatCannotStartAnswersAnError sends
        // this again with isAgreePrivacy false and expects an error.
        assertEquals(true, dart.invoke(channel, "initPrivacy", mapOf("isContainsPrivacy" to true, "isShowPrivacy" to true, "isAgreePrivacy" to true)).value)
    }

    /** Answers the location permission request as the user would. */
    private fun answer(grant: Boolean) {
        // The first getLocation is still pending after 100 ms because it waits for the permission
        // prompt.
        assertEquals("pending", dart.invoke(channel, "getLocation", waitMs = 100).kind)
        assertEquals(true, dart.invoke(channel, "setAppKey", mapOf("appKey" to "k")).value) // another call meanwhile
        val request = shadowOf(app).nextStartedActivity
        // The names extra carried by Android's permission request intent. The prompt must ask for
        // fine location only.
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), names.toList())
        // The app's granted state is set to match the answer before the result arrives, so a later
        // permission check agrees with the result.
        if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result carries the names and one result per name, in the form Android sends back
        // from the permission screen.
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        // If no reply comes within 1000 ms, the callers' single() fails on the empty list.
        Dart.await(1000) { late.isNotEmpty() }
    }

    @Test
    fun grantedLocationAnswersWithTheFix() {
        answer(grant = true)
        // A successful fix is a map holding both coordinates and err 0.
        val fix = late.single().value as Map<*, *>
        assertEquals(31.2304, fix["latitude"])
        assertEquals(121.4737, fix["longitude"])
        assertEquals(0, fix["err"])
    }

    @Test
    fun grantedLocationIsNotAskedForAgain() {
        answer(grant = true)
        // Once granted, a second getLocation replies within the wait, and no new activity is
        // started, so no second prompt appears.
        val again = dart.invoke(channel, "getLocation", waitMs = 1000)
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertEquals(31.2304, (again.value as Map<*, *>)["latitude"])
    }

    @Test
    fun cancelledRequestAnswersAnError() {
        assertEquals("pending", dart.invoke(channel, "getLocation", waitMs = 100).kind)
        // RESULT_CANCELED with null data carries neither names nor results.
        shadowOf(launcher).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_CANCELED, null)
        Dart.await(300) { late.isNotEmpty() }
        assertEquals("error", late.single().kind)
    }

    @Test
    fun deniedLocationOffersTheSettingsAndAnswersAnError() {
        answer(grant = false)
        assertEquals("error", late.single().kind)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The click's work runs on the main looper, and idling lets the settings activity be
        // recorded as started.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun aLocationClientThatCannotStartAnswersAnError() {
        // Privacy is sent again with isAgreePrivacy false before the request, so the location
        // client fails to start even though permission is granted.
        dart.invoke(channel, "initPrivacy", mapOf("isContainsPrivacy" to true, "isShowPrivacy" to true, "isAgreePrivacy" to false))
        answer(grant = true)
        assertEquals("error", late.single().kind)
    }
}
