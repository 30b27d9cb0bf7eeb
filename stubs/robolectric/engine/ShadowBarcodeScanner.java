// Stands in for the missing native library "health": records the native calls of BarcodeScanner and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.barcodescanner.BarcodeScanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BarcodeScanner.class)
public class ShadowBarcodeScanner {
    @Implementation
    protected static void onResult(long nListenerPtr, String sContent, String sFormat) {
        Engine.call(null, "BarcodeScanner.onResult", nListenerPtr, sContent, sFormat);
    }

    @Implementation
    protected static void onError(long nListenerPtr, int nError) {
        Engine.call(null, "BarcodeScanner.onError", nListenerPtr, nError);
    }
}
