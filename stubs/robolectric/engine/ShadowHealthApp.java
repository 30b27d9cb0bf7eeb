// Stands in for the missing native library "health": records the native calls of HealthApp and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.ralnovio.diary.HealthApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(HealthApp.class)
public class ShadowHealthApp extends ShadowApplication {
    @Implementation
    protected static void initApp(Object v, int displayWidth, int displayHeight, String apkPath, String sharedPath, String privatePath, String externalPath) {
        Engine.call(null, "HealthApp.initApp", v, displayWidth, displayHeight, apkPath, sharedPath, privatePath, externalPath);
    }

    @Implementation
    protected static boolean isRetail() {
        return Engine.call(false, "HealthApp.isRetail");
    }
}
