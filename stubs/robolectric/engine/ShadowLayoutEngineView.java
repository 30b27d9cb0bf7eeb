// Stands in for the missing native library "health": records the native calls of LayoutEngineView and
// answers each with the value a test set for it, else its type's default.
package engine;

import android.view.Surface;
import android.view.View;
import com.norvolin.layoutengine.LayoutEngineView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(LayoutEngineView.class)
public class ShadowLayoutEngineView extends ShadowSurfaceView {
    @Implementation
    protected static void Mouse(long nNativePtr, int nEventType, int nX, int nY) {
        Engine.call(null, "LayoutEngineView.Mouse", nNativePtr, nEventType, nX, nY);
    }

    @Implementation
    protected static void SetDisplayResolution(long nNativePtr, int nBestWidth, int nBestHeight) {
        Engine.call(null, "LayoutEngineView.SetDisplayResolution", nNativePtr, nBestWidth, nBestHeight);
    }

    @Implementation
    protected static void SetScreenSurface(long nNativePtr, View view, Surface surface, int nFormat, int nWidth, int nHeight) {
        Engine.call(null, "LayoutEngineView.SetScreenSurface", nNativePtr, view, surface, nFormat, nWidth, nHeight);
    }

    @Implementation
    protected static void SetText(long nNativePtr, String sz, boolean bFinished) {
        Engine.call(null, "LayoutEngineView.SetText", nNativePtr, sz, bFinished);
    }
}
