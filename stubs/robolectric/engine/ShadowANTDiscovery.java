// Stands in for the missing native library "health": records the native calls of ANTDiscovery and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.ant.ANTDiscovery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ANTDiscovery.class)
public class ShadowANTDiscovery {
    @Implementation
    protected static void onDiscoveryFinished(long nDiscoveryPtr) {
        Engine.call(null, "ANTDiscovery.onDiscoveryFinished", nDiscoveryPtr);
    }

    @Implementation
    protected static void onDeviceFound(long nDiscoveryPtr, String deviceName, String devId) {
        Engine.call(null, "ANTDiscovery.onDeviceFound", nDiscoveryPtr, deviceName, devId);
    }
}
