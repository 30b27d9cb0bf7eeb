// Stands in for the missing native library "health": records the native calls of SerialDiscovery and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.usbserial.SerialDiscovery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SerialDiscovery.class)
public class ShadowSerialDiscovery {
    @Implementation
    protected static void onDeviceFound(long nNativeDiscoveryPtr, String strDeviceName, String strDeviceID) {
        Engine.call(null, "SerialDiscovery.onDeviceFound", nNativeDiscoveryPtr, strDeviceName, strDeviceID);
    }

    @Implementation
    protected static void onDiscoveryFinished(long nNativeDiscoveryPtr) {
        Engine.call(null, "SerialDiscovery.onDiscoveryFinished", nNativeDiscoveryPtr);
    }
}
