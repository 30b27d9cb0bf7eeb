// Stands in for the missing native library "health": records the native calls of NFCTransport and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.nfc.NFCTransport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NFCTransport.class)
public class ShadowNFCTransport {
    @Implementation
    protected static void onConnected(long nPtr) {
        Engine.call(null, "NFCTransport.onConnected", nPtr);
    }

    @Implementation
    protected static void onDisconnected(long nPtr) {
        Engine.call(null, "NFCTransport.onDisconnected", nPtr);
    }

    @Implementation
    protected static void onRead(long nPtr, byte[] data, int size) {
        Engine.call(null, "NFCTransport.onRead", nPtr, data, size);
    }
}
