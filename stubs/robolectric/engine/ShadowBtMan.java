// Stands in for the missing native library "health": records the native calls of BtMan and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.bluetooth.BtMan;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BtMan.class)
public class ShadowBtMan {
    @Implementation
    protected static void onOutsideBluetoothChange(boolean isBluetoothEnabled) {
        Engine.call(null, "BtMan.onOutsideBluetoothChange", isBluetoothEnabled);
    }

    @Implementation
    protected static boolean keepBluetoothTurnedOn() {
        return Engine.call(false, "BtMan.keepBluetoothTurnedOn");
    }
}
