// Stands in for the missing native library "health": records the native calls of NFCDiscovery and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.nfc.NFCDiscovery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NFCDiscovery.class)
public class ShadowNFCDiscovery {
    @Implementation
    protected static void onDeviceFound(long nPtr, String name, String address) {
        Engine.call(null, "NFCDiscovery.onDeviceFound", nPtr, name, address);
    }

    @Implementation
    protected static void onDiscoveryFinished(long nPtr) {
        Engine.call(null, "NFCDiscovery.onDiscoveryFinished", nPtr);
    }
}
