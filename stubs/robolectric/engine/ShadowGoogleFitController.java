// Stands in for the missing native library "health": records the native calls of GoogleFitController and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.GoogleFit.GoogleFitController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleFitController.class)
public class ShadowGoogleFitController {
    @Implementation
    protected static void onHasPermissionResult(long listenerPtr, boolean result) {
        Engine.call(null, "GoogleFitController.onHasPermissionResult", listenerPtr, result);
    }

    @Implementation
    protected static void onRequestPermissionResult(long listenerPtr, boolean result) {
        Engine.call(null, "GoogleFitController.onRequestPermissionResult", listenerPtr, result);
    }

    @Implementation
    protected static void onExportFinished(long listenerPtr, long measurementId, boolean result, String message) {
        Engine.call(null, "GoogleFitController.onExportFinished", listenerPtr, measurementId, result, message);
    }
}
