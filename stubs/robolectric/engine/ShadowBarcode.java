// Stands in for the missing native library "health": records the native calls of Barcode and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.barcode.Barcode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Barcode.class)
public class ShadowBarcode {
    @Implementation
    protected static void onResult(long nListenerPtr, String sResult) {
        Engine.call(null, "Barcode.onResult", nListenerPtr, sResult);
    }

    @Implementation
    protected static void onError(long nListenerPtr, int nError) {
        Engine.call(null, "Barcode.onError", nListenerPtr, nError);
    }
}
