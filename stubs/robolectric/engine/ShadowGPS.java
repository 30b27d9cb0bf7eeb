// Stands in for the missing native library "health": records the native calls of GPS and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.GPS.GPS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GPS.class)
public class ShadowGPS {
    @Implementation
    protected static void onLocation(long nListenerPtr, int npLocationInts[]) {
        Engine.call(null, "GPS.onLocation", nListenerPtr, npLocationInts);
    }
}
