// Stands in for the missing native library "health": records the native calls of HealthActivity and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.ralnovio.diary.HealthActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each static hook here records its call through Engine and returns the answer a test set, or 0 or
 * false otherwise. Because it extends ShadowLayoutEngineActivity, the inherited
 * LayoutEngineActivity hooks are recorded for HealthActivity as well.
 */
@Implements(HealthActivity.class)
public class ShadowHealthActivity extends ShadowLayoutEngineActivity {
    @Implementation
    protected static long GetNativeCallback() {
        return Engine.call(0L, "HealthActivity.GetNativeCallback");
    }

    @Implementation
    protected static void onExternalParam(String param) {
        Engine.call(null, "HealthActivity.onExternalParam", param);
    }

    @Implementation
    protected static void onNotificationAction(int actionId, String notificationJson) {
        Engine.call(null, "HealthActivity.onNotificationAction", actionId, notificationJson);
    }

    @Implementation
    protected static void onFileShared(String uri, String fileName) {
        Engine.call(null, "HealthActivity.onFileShared", uri, fileName);
    }

    @Implementation
    protected static boolean onVolumeKey(boolean bVolumeUp) {
        return Engine.call(false, "HealthActivity.onVolumeKey", bVolumeUp);
    }

    @Implementation
    protected static boolean onLocationServicesResult(boolean bLocationServicesState) {
        return Engine.call(false, "HealthActivity.onLocationServicesResult", bLocationServicesState);
    }

    @Implementation
    protected static boolean onPermissionResult(boolean bGranted) {
        return Engine.call(false, "HealthActivity.onPermissionResult", bGranted);
    }

    @Implementation
    protected static boolean onUsbPermissionResult(boolean bGranted) {
        return Engine.call(false, "HealthActivity.onUsbPermissionResult", bGranted);
    }

    @Implementation
    protected static int getToolbarColor() {
        return Engine.call(0, "HealthActivity.getToolbarColor");
    }

    @Implementation
    protected static boolean isKioskModeActive() {
        return Engine.call(false, "HealthActivity.isKioskModeActive");
    }

    @Implementation
    protected static boolean isKioskAlwaysOnModeActive() {
        return Engine.call(false, "HealthActivity.isKioskAlwaysOnModeActive");
    }

    @Implementation
    protected static boolean isDisabledGooglePlayServicesCheck() {
        return Engine.call(false, "HealthActivity.isDisabledGooglePlayServicesCheck");
    }
}
