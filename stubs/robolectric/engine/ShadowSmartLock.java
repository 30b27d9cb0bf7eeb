// Stands in for the missing native library "health": records the native calls of SmartLock and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.SmartLock.SmartLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SmartLock.class)
public class ShadowSmartLock {
    @Implementation
    protected static void onInitializationFinished(long nListener, boolean bSuccess) {
        Engine.call(null, "SmartLock.onInitializationFinished", nListener, bSuccess);
    }

    @Implementation
    protected static void onReadResult(long nListener, boolean bSuccess, String username, String password) {
        Engine.call(null, "SmartLock.onReadResult", nListener, bSuccess, username, password);
    }

    @Implementation
    protected static void onSaveResult(long nListener, boolean bSuccess) {
        Engine.call(null, "SmartLock.onSaveResult", nListener, bSuccess);
    }
}
