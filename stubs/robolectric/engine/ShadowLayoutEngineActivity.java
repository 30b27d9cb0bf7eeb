// Stands in for the missing native library "health": records the native calls of LayoutEngineActivity and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.norvolin.layoutengine.LayoutEngineActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(LayoutEngineActivity.class)
public class ShadowLayoutEngineActivity extends ShadowActivity {
    @Implementation
    protected static void OnActivated(long nNativePtr, Object activity) {
        Engine.call(null, "LayoutEngineActivity.OnActivated", nNativePtr, activity);
    }

    @Implementation
    protected static void OnDeactivated(long nNativePtr) {
        Engine.call(null, "LayoutEngineActivity.OnDeactivated", nNativePtr);
    }

    @Implementation
    protected static boolean OnBack(long nNativePtr) {
        return Engine.call(false, "LayoutEngineActivity.OnBack", nNativePtr);
    }

    @Implementation
    protected static boolean OnMenu(long nNativePtr) {
        return Engine.call(false, "LayoutEngineActivity.OnMenu", nNativePtr);
    }

    @Implementation
    protected static int GetUnitedOrientation() {
        return Engine.call(0, "LayoutEngineActivity.GetUnitedOrientation");
    }

    @Implementation
    protected static void OnThemeChanged(long nNativePtr, boolean bIsDark) {
        Engine.call(null, "LayoutEngineActivity.OnThemeChanged", nNativePtr, bIsDark);
    }
}
