// Stands in for the missing native library "health": records the native calls of AlarmReceiver and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.ralnovio.diary.AlarmReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(AlarmReceiver.class)
public class ShadowAlarmReceiver extends ShadowBroadcastReceiver {
    @Implementation
    protected static void OnAlarm() {
        Engine.call(null, "AlarmReceiver.OnAlarm");
    }
}
