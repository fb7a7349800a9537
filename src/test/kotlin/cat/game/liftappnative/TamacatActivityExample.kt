package cat.game.liftappnative

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts TamacatActivity in Robolectric (its Android host), asks the microphone permission twice,
 * answers it granted and then denied the way the system does, and prints what reached the Unity
 * stand-in. Run: mvn -q test -Dtest=TamacatActivityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class TamacatActivityExample {
    @Test
    fun askMicrophone() {
        // setup() runs create, start and resume, so the activity is live before it asks.
        val activity = Robolectric.buildActivity(TamacatActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        for (answer in intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED)) {
            activity.AskMicroPermission()
            // Robolectric records the request instead of showing a dialog. The answer is fed back
            // by hand below.
            val request = shadow.lastRequestedPermission
            println("asked ${request.requestedPermissions.joinToString()} (code ${request.requestCode}), answer: " +
                if (answer == PERMISSION_GRANTED) "granted" else "denied")
            // The system's answer to a permission request: names and results as extras.
            val result = Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(answer))
            // The request went out as an activity started for a result. Answering that activity
            // delivers the extras to the activity's permission callback.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        }
        println("Unity received:")
        // Only messages starting with "Singleton" are printed. Other lines under the Unity tag are
        // left out.
        ShadowLog.getLogsForTag("Unity").filter { it.msg.startsWith("Singleton") }.forEach { println("  " + it.msg) }
    }
}
