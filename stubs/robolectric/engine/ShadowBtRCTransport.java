// Stands in for the missing native library "health": records the native calls of BtRCTransport and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.bluetooth.BtRCTransport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BtRCTransport.class)
public class ShadowBtRCTransport {
    @Implementation
    protected static void onPairResult(long processingCppObject, int status) {
        Engine.call(null, "BtRCTransport.onPairResult", processingCppObject, status);
    }

    @Implementation
    protected static void onConnected(long processingCppObject) {
        Engine.call(null, "BtRCTransport.onConnected", processingCppObject);
    }

    @Implementation
    protected static void onDisconnected(long processingCppObject, int reason, String message) {
        Engine.call(null, "BtRCTransport.onDisconnected", processingCppObject, reason, message);
    }

    @Implementation
    protected static void onRead(long processingCppObject, byte[] dat, int len) {
        Engine.call(null, "BtRCTransport.onRead", processingCppObject, dat, len);
    }

    @Implementation
    protected static void onUnpair(long processingCppObject) {
        Engine.call(null, "BtRCTransport.onUnpair", processingCppObject);
    }
}
