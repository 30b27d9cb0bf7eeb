// Stands in for the missing native library "health": records the native calls of StepCounterBackgroundService and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.ralnovio.diary.StepCounterBackgroundService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobService;

@Implements(StepCounterBackgroundService.class)
public class ShadowStepCounterBackgroundService extends ShadowJobService {
    @Implementation
    protected static void forceConnect() {
        Engine.call(null, "StepCounterBackgroundService.forceConnect");
    }

    @Implementation
    protected static void forceDisconnect() {
        Engine.call(null, "StepCounterBackgroundService.forceDisconnect");
    }

    @Implementation
    protected static void forceDisconnectAndSend() {
        Engine.call(null, "StepCounterBackgroundService.forceDisconnectAndSend");
    }
}
