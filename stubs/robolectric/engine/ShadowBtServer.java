// Stands in for the missing native library "health": records the native calls of BtServer and
// answers each with the value a test set for it, else its type's default.
package engine;

import android.bluetooth.BluetoothSocket;
import com.dalnozo.bluetooth.BtServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(BtServer.class)
public class ShadowBtServer extends ShadowBroadcastReceiver {
    @Implementation
    protected static boolean onIncomingConnection(BluetoothSocket socket, String sGuid, String sBTAddress) {
        return Engine.call(false, "BtServer.onIncomingConnection", socket, sGuid, sBTAddress);
    }

    @Implementation
    protected static void onIncomingConnectionError() {
        Engine.call(null, "BtServer.onIncomingConnectionError");
    }
}
