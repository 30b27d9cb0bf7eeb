// Stands in for the missing native library "health": records the native calls of BtDiscovery and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.bluetooth.BtDiscovery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(BtDiscovery.class)
public class ShadowBtDiscovery extends ShadowBroadcastReceiver {
    @Implementation
    protected static void onDeviceFound(long nPtr, String name, String address, int rssi) {
        Engine.call(null, "BtDiscovery.onDeviceFound", nPtr, name, address, rssi);
    }

    @Implementation
    protected static void onDiscoveryFinished(long nPtr) {
        Engine.call(null, "BtDiscovery.onDiscoveryFinished", nPtr);
    }
}
