// Stand-in for androidx.core's ActivityCompat (not served): the runtime permission calls the app makes.
package androidx.core.app;

import android.app.Activity;
import android.content.Context;

public class ActivityCompat {
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Empty names pass here; androidx throws.
        activity.requestPermissions(permissions, requestCode);
    }
}
