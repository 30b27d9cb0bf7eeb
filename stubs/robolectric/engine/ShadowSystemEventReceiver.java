// Stands in for the missing native library "health": records the native calls of SystemEventReceiver and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.ralnovio.diary.SystemEventReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(SystemEventReceiver.class)
public class ShadowSystemEventReceiver extends ShadowBroadcastReceiver {
    @Implementation
    protected static void OnSystemEvent(int eventType) {
        Engine.call(null, "SystemEventReceiver.OnSystemEvent", eventType);
    }
}
