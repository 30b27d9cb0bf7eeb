// Stands in for the missing native library "health": records the native calls of InternalTransport and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.internal.InternalTransport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InternalTransport.class)
public class ShadowInternalTransport {
    @Implementation
    protected static void onRead(long nListenerAddr, byte[] data, int nLength) {
        Engine.call(null, "InternalTransport.onRead", nListenerAddr, data, nLength);
    }

    @Implementation
    protected static void onConnected(long nListenerAddr) {
        Engine.call(null, "InternalTransport.onConnected", nListenerAddr);
    }

    @Implementation
    protected static void onDisconnected(long nListenerAddr) {
        Engine.call(null, "InternalTransport.onDisconnected", nListenerAddr);
    }

    @Implementation
    protected static void onPairResult(long nListenerAddr, boolean bSuccess) {
        Engine.call(null, "InternalTransport.onPairResult", nListenerAddr, bSuccess);
    }
}
