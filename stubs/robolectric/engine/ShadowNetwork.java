// Stands in for the missing native library "health": records the native calls of Network and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.network.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(Network.class)
public class ShadowNetwork extends ShadowBroadcastReceiver {
    @Implementation
    protected static void onNotificationAction(int actionId, String json) {
        Engine.call(null, "Network.onNotificationAction", actionId, json);
    }

    @Implementation
    protected static void onReferrerId(String referrerId) {
        Engine.call(null, "Network.onReferrerId", referrerId);
    }
}
