// Stands in for the missing native library "health": records the native calls of InternalDiscovery and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.internal.InternalDiscovery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InternalDiscovery.class)
public class ShadowInternalDiscovery {
    @Implementation
    protected static void onDeviceFound(long nNativeHandle, String sDeviceName, String sAddress, int nClass) {
        Engine.call(null, "InternalDiscovery.onDeviceFound", nNativeHandle, sDeviceName, sAddress, nClass);
    }

    @Implementation
    protected static void onDiscoveryFinished(long nNativeHandle) {
        Engine.call(null, "InternalDiscovery.onDiscoveryFinished", nNativeHandle);
    }

    @Implementation
    protected static void onPermissionRequired(long nNativeHandle, int nRequestCode) {
        Engine.call(null, "InternalDiscovery.onPermissionRequired", nNativeHandle, nRequestCode);
    }
}
