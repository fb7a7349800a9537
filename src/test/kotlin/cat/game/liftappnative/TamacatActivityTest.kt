/*
 * Robolectric tests of TamacatActivity: each builds the activity with setup(), drives a permission
 * check, an ask, a settings launch or an activity result, and reads what the activity sent to
 * Unity from log lines under the tag "Unity". Those lines are compared as "method(message)"
 * strings with the listener prefix removed, in logged order, so a test fails if callbacks arrive
 * in another order.
 */
package cat.game.liftappnative

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The one permission the microphone checks and asks use.
 */
private const val MIC = "android.permission.RECORD_AUDIO"
/**
 * Receiver name that prefixes each Unity log line these tests keep.
 */
private const val LISTENER = "SingletonGameObject_PermissionChecker"

/** The activity: permission checks, asks, settings page, location result, GetInstance. */
@RunWith(RobolectricTestRunner::class)
class TamacatActivityTest {
    private lateinit var activity: TamacatActivity

    @Before
    fun setUp() {
        // A fresh activity for each test, created, started and resumed by setup().
        activity = Robolectric.buildActivity(TamacatActivity::class.java).setup().get()
    }

    /** What reached the Unity stand-in, as "method(message)". */
    private fun unity() = ShadowLog.getLogsForTag("Unity").map { it.msg }
        .filter { it.startsWith("$LISTENER.") }.map { it.removePrefix("$LISTENER.") }

    @Test
    fun checksPermissionHeldOrDeniedBefore() {
        val app = shadowOf(activity.application)
        // Denied and without a rationale flag, the permission reads as neither held nor undefined.
        app.denyPermissions(MIC)
        assertFalse(activity.IsMicroPermission())
        assertFalse(activity.IsMicroPermissionUndefined())
        // Setting the rationale flag alone turns undefined true while the permission stays denied.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(MIC, true)
        assertTrue(activity.IsMicroPermissionUndefined())
        app.grantPermissions(MIC, "android.permission.CAMERA")
        assertTrue(activity.IsMicroPermission())
        assertTrue(activity.IsVideoPermission())
        app.grantPermissions("android.permission.ACCESS_NOTIFICATION_POLICY") // do-not-disturb access does not post
        assertFalse(activity.IsNotificationPermission())
        app.grantPermissions("android.permission.POST_NOTIFICATIONS")
        assertTrue(activity.IsNotificationPermission())
    }

    @Test
    fun askSendsAllowOrDenyToUnity() {
        activity.AskMicroPermission()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(MIC), request.requestedPermissions.toList())
        // The empty results array, which Android passes when a request is interrupted, is expected
        // to count as denied.
        for (results in listOf(intArrayOf(PERMISSION_GRANTED), intArrayOf(PERMISSION_DENIED), intArrayOf())) {
            activity.onRequestPermissionsResult(request.requestCode, arrayOf(MIC), results)
        }
        assertEquals(listOf("OnMicroPermissionAllowed()", "OnMicroPermissionDenied()", "OnMicroPermissionDenied()"), unity())
    }

    @Test
    fun eachAskIsAnsweredUnderItsOwnCallbacks() {
        val asks = listOf(
            TamacatActivity::AskVideoPermission to "OnCameraPermission", TamacatActivity::AskObbPermission to "OnObbPermissions",
            TamacatActivity::AskPhotoPermission to "OnPhotoPermissions",
            TamacatActivity::AskNotificationPermission to "OnNotificationPermission")
        for ((ask, _) in asks) {
            // Each ask runs on its own new activity, so lastRequestedPermission belongs to that
            // ask alone.
            val asker = Robolectric.buildActivity(TamacatActivity::class.java).setup().get().also(ask)
            val request = shadowOf(asker).lastRequestedPermission
            asker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        }
        // Every answer was granted, so each callback name ends in Allowed, in the order of the
        // asks list.
        assertEquals(asks.map { it.second + "Allowed()" }, unity())
    }

    @Test
    fun openSettingsStartsAppDetails() {
        activity.OpenSettings()
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.action)
        assertEquals("package:cat.game.liftapp", intent.dataString)
        // The settings page opens in a new task, leaves no history and stays out of recents.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
            intent.flags)
    }

    @Test
    fun locationSettingsResultReachesUnity() {
        val intent = Intent("android.settings.LOCATION_SOURCE_SETTINGS")
        for (result in intArrayOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            // Request code 201 is the one answered as the location settings result: cancelled
            // becomes Deny and OK becomes Allow.
            activity.startActivityForResult(intent, 201)
            shadowOf(activity).receiveResult(intent, result, null)
        }
        assertEquals(listOf("OnLocationSettingsDeny()", "OnLocationSettingsAllow()"), unity())
    }

    @Test
    fun getInstanceAfterOnCreate() {
        // GetInstance must return the very activity built in setUp.
        assertSame(activity, TamacatActivity.GetInstance())
    }
}
