// Stands in for the missing native library "health": records the native calls of Alarm and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.norvolin.alarm.Alarm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(Alarm.class)
public class ShadowAlarm extends ShadowBroadcastReceiver {
    @Implementation
    protected static void onAlarm(String strID) {
        Engine.call(null, "Alarm.onAlarm", strID);
    }

    @Implementation
    protected static boolean onAlarmClick(String strID, int nButtonID) {
        return Engine.call(false, "Alarm.onAlarmClick", strID, nButtonID);
    }
}
