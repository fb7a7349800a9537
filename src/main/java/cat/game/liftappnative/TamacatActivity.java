/*
 * Bridges the Unity game and Android runtime permissions. Unity-side code gets the running
 * activity through GetInstance, then calls the Is, IsUndefined and Ask methods for microphone,
 * camera, storage and notification permissions. Each Ask call tags its system request with its own
 * request code. onRequestPermissionsResult maps that code back to an allow/deny callback pair, and
 * SendUnityAnswer sends one of the two names as a Unity message to a single listener object.
 * onCreate must run before any check, since it sets both the static instance and the application
 * context the checks use.
 */
package cat.game.liftappnative;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class TamacatActivity extends UnityPlayerActivity {
    /**
     * Application context captured in onCreate; it is null before then, so the permission checks
     * and OpenSettings must not be called earlier.
     */
    private Context m_appContext = null;
    /**
     * Static handle to the live activity, assigned in onCreate; GetInstance returns null until
     * that has happened.
     */
    private static TamacatActivity s_activity = null;
    /**
     * Name of the Unity GameObject that receives every permission and location message;
     * UnitySendMessage invokes the named callback method on that object.
     */
    private final String UnityListenerName = "SingletonGameObject_PermissionChecker";
    private final String UnityMicroAllowCallback = "OnMicroPermissionAllowed";
    private final String UnityMicroDenyCallback = "OnMicroPermissionDenied";
    private final String UnityVideoAllowCallback = "OnCameraPermissionAllowed";
    private final String UnityVideoDenyCallback = "OnCameraPermissionDenied";
    private final String UnityObbAllowCallback = "OnObbPermissionsAllowed";
    private final String UnityObbDenyCallback = "OnObbPermissionsDenied";
    private final String UnityPhotoAllowCallback = "OnPhotoPermissionsAllowed";
    private final String UnityPhotoDenyCallback = "OnPhotoPermissionsDenied";
    private final String UnityNotificationAllowCallback = "OnNotificationPermissionAllowed";
    private final String UnityNotificationDenyCallback = "OnNotificationPermissionDenied";
    /**
     * Request codes link each Ask call to its branch in onRequestPermissionsResult, so they must
     * stay distinct from each other and from the literal 114 there; 201 is matched in
     * onActivityResult instead.
     */
    private final int MicroPermiAskCode = 111;
    private final int VideoPermiAskCode = 112;
    private final int ObbPermiAskCode = 115;
    private final int PhotoPermiAskCode = 113;
    private final int GpsRequestAskCode = 201;
    private final int NotiPermiAskCode = 118;
    // Posting notifications is a runtime permission from Android 13 (API 33); before it they are
    // allowed by default, which the install-time policy permission still reports.
    private final String NotificationPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? "android.permission.POST_NOTIFICATIONS" : "android.permission.ACCESS_NOTIFICATION_POLICY";

    public static TamacatActivity GetInstance() {
        // A logged value of true means onCreate has not run yet and the caller will get null.
        Log.d("Unity", "Check s_activity: " + (s_activity == null));
        return s_activity;
    }

    public boolean IsMicroPermission() {
        return PermissionChecker.checkSelfPermission(this.m_appContext, "android.permission.RECORD_AUDIO") == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * True only when the system advises showing a rationale, that is, after an earlier denial
     * without "don't ask again"; it is false both before the first request and after a permanent
     * denial, so callers pair it with IsMicroPermission to tell those states apart.
     */
    public boolean IsMicroPermissionUndefined() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.RECORD_AUDIO");
    }

    /**
     * Returns at once; the user's answer arrives later in onRequestPermissionsResult under code
     * 111, not as a return value.
     */
    public void AskMicroPermission() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, MicroPermiAskCode);
    }

    public boolean IsNotificationPermission() {
        return PermissionChecker.checkSelfPermission(this.m_appContext, NotificationPermission) == PermissionChecker.PERMISSION_GRANTED;
    }

    public boolean IsNotificationPermissionUndefined() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, NotificationPermission);
    }

    public void AskNotificationPermission() {
        // The requested name depends on the API level chosen in NotificationPermission; the answer
        // comes back under code 118.
        ActivityCompat.requestPermissions(this, new String[]{NotificationPermission}, NotiPermiAskCode);
    }

    public boolean IsVideoPermission() {
        return PermissionChecker.checkSelfPermission(this.m_appContext, "android.permission.CAMERA") == PermissionChecker.PERMISSION_GRANTED;
    }

    public boolean IsVideoPermissionUndefined() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA");
    }

    public void AskVideoPermission() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, VideoPermiAskCode);
    }

    public boolean IsObbPermission() {
        return PermissionChecker.checkSelfPermission(this.m_appContext, "android.permission.READ_EXTERNAL_STORAGE") == PermissionChecker.PERMISSION_GRANTED;
    }

    public boolean IsObbPermissionUndefined() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE");
    }

    public void AskObbPermission() {
        // Answered under code 115 and reported through the Obb callbacks.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, ObbPermiAskCode);
    }

    public boolean IsPhotoPermission() {
        return PermissionChecker.checkSelfPermission(this.m_appContext, "android.permission.WRITE_EXTERNAL_STORAGE") == PermissionChecker.PERMISSION_GRANTED;
    }

    public boolean IsPhotoPermissionUndefined() {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public void AskPhotoPermission() {
        // Answered under code 113 and reported through the Photo callbacks.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, PhotoPermiAskCode);
    }

    public void OpenSettings() {
        // Targets this app's own details page in system settings, identified by a package URI
        // built from getPackageName(), where the user can change permissions after a permanent
        // denial.
        Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        settingsIntent.addCategory("android.intent.category.DEFAULT");
        settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
        // The activity is started through the application context rather than this activity, so
        // FLAG_ACTIVITY_NEW_TASK is needed or startActivity throws.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NO_HISTORY keeps the settings screen off the back stack once the user leaves
        // it.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the settings screen out of the recent tasks list.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Routed through the static helper, which logs a trace line and skips the start when the
        // intent is null.
        startActivityWithSafeDkLog(this.m_appContext, settingsIntent);
        Log("Open settings");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log("onRequestPermissionsResult '" + requestCode + "'");
        // For example, code 113 from AskPhotoPermission selects the Photo callbacks. Code 114 is
        // handled although no Ask method here issues it, while 116, 117 and any unknown code
        // return with no message, so Unity gets no answer for those.
        switch (requestCode) {
            case MicroPermiAskCode:
                SendUnityAnswer(grantResults, UnityMicroAllowCallback, UnityMicroDenyCallback);
                return;
            case VideoPermiAskCode:
                SendUnityAnswer(grantResults, UnityVideoAllowCallback, UnityVideoDenyCallback);
                return;
            case PhotoPermiAskCode:
                SendUnityAnswer(grantResults, UnityPhotoAllowCallback, UnityPhotoDenyCallback);
                return;
            case 114:
                SendUnityAnswer(grantResults, "OnLocationPermissionsAllowed", "OnLocationPermissionsDenied");
                return;
            case ObbPermiAskCode:
                SendUnityAnswer(grantResults, UnityObbAllowCallback, UnityObbDenyCallback);
                return;
            case 116:
            case 117:
            default:
                return;
            case NotiPermiAskCode:
                SendUnityAnswer(grantResults, UnityNotificationAllowCallback, UnityNotificationDenyCallback);
                return;
        }
    }

    /**
     * Only logs the cause; nothing in this class calls it, and it is not marked as an override.
     */
    public void onConnectionSuspended(int cause) {
        Log("Google service suspended[" + cause + "]");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so GetInstance exposes the activity only once the Unity player
        // has been initialised.
        s_activity = this;
        this.m_appContext = getApplicationContext();
        Log("onCreate called!");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log("OnActivityResult '" + requestCode + "' result code '" + resultCode + "'");
        switch (requestCode) {
            // A cancelled result reports a denial; every other result code, including custom ones,
            // counts as allowed.
            case GpsRequestAskCode:
                if (resultCode == RESULT_CANCELED) {
                    UnityPlayer.UnitySendMessage(UnityListenerName, "OnLocationSettingsDeny", "");
                    return;
                } else {
                    UnityPlayer.UnitySendMessage(UnityListenerName, "OnLocationSettingsAllow", "");
                    return;
                }
            default:
                return;
        }
    }

    private void Log(String text) {
        Log.d("TamacatActivity", text);
    }

    // Reports the first grant result to the Unity listener; an empty result counts as denied.
    private void SendUnityAnswer(int[] grantResults, String allowCallback, String denyCallback) {
        // Only the first entry is read, which fits the Ask methods because each requests a single
        // permission.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                UnityPlayer.UnitySendMessage(UnityListenerName, allowCallback, "");
                return;
            } else {
                UnityPlayer.UnitySendMessage(UnityListenerName, denyCallback, "");
                return;
            }
        }
        UnityPlayer.UnitySendMessage(UnityListenerName, denyCallback, "");
    }

    /**
     * The trace line is logged before the null check, so it appears even when nothing starts; the
     * context must be non-null, and with a non-activity context the intent needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void startActivityWithSafeDkLog(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
