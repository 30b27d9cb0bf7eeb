// Stands in for the missing native library "health": records the native calls of SerialTransport and
// answers each with the value a test set for it, else its type's default.
package engine;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import com.dalnozo.usbserial.SerialTransport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SerialTransport.class)
public class ShadowSerialTransport {
    @Implementation
    protected static void requestPermission(long nSafeListenerPtr, UsbManager manager, UsbDevice usbDevice) {
        Engine.call(null, "SerialTransport.requestPermission", nSafeListenerPtr, manager, usbDevice);
    }

    @Implementation
    protected static void onConnected(long nSafeListenerPtr) {
        Engine.call(null, "SerialTransport.onConnected", nSafeListenerPtr);
    }

    @Implementation
    protected static void onPairResult(long nSafeListenerPtr, boolean result) {
        Engine.call(null, "SerialTransport.onPairResult", nSafeListenerPtr, result);
    }

    @Implementation
    protected static void onDisconnected(long nSafeListenerPtr) {
        Engine.call(null, "SerialTransport.onDisconnected", nSafeListenerPtr);
    }

    @Implementation
    protected static void onRead(long nSafeListenerPtr, byte[] data, int len) {
        Engine.call(null, "SerialTransport.onRead", nSafeListenerPtr, data, len);
    }
}
