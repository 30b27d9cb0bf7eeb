// Stands in for the missing native library "health": records the native calls of HealthService and
// answers each with the value a test set for it, else its type's default.
package engine;

import android.content.Context;
import com.ralnovio.diary.HealthService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Each hook records its call through Engine. Engine copies the sensor bytes passed to onSensorData
 * when the call is made, so later writes to that buffer do not show in the record.
 * getDefaultNotificationJSON gives null unless a test sets an answer.
 */
@Implements(HealthService.class)
public class ShadowHealthService extends ShadowService {
    @Implementation
    protected static void initHealthService(Context context) {
        Engine.call(null, "HealthService.initHealthService", context);
    }

    @Implementation
    protected static void stopHealthService() {
        Engine.call(null, "HealthService.stopHealthService");
    }

    @Implementation
    protected static void setMinTimerIntervalInBG(int intervalMillis) {
        Engine.call(null, "HealthService.setMinTimerIntervalInBG", intervalMillis);
    }

    @Implementation
    protected static void onSensorData(byte[] data, int size, boolean fromJob) {
        Engine.call(null, "HealthService.onSensorData", data, size, fromJob);
    }

    @Implementation
    protected static void onNotificationAction(int actionId, String jsonData) {
        Engine.call(null, "HealthService.onNotificationAction", actionId, jsonData);
    }

    @Implementation
    protected static String getDefaultNotificationJSON() {
        return Engine.call(null, "HealthService.getDefaultNotificationJSON");
    }

    @Implementation
    protected static boolean shouldIgnoreBatteryOptimization() {
        return Engine.call(false, "HealthService.shouldIgnoreBatteryOptimization");
    }

    @Implementation
    protected static boolean areBackgroundOperationsEnabled() {
        return Engine.call(false, "HealthService.areBackgroundOperationsEnabled");
    }
}
