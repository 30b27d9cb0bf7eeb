// Stands in for the missing native library "health": records the native calls of ImagePicker and
// answers each with the value a test set for it, else its type's default.
package engine;

import android.graphics.Bitmap;
import com.dalnozo.imagepicker.ImagePicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImagePicker.class)
public class ShadowImagePicker {
    @Implementation
    protected static void onThumbnail(long nListenerAddr, Bitmap b) {
        Engine.call(null, "ImagePicker.onThumbnail", nListenerAddr, b);
    }

    @Implementation
    protected static void onBitmap(long nListenerAddr, Bitmap b) {
        Engine.call(null, "ImagePicker.onBitmap", nListenerAddr, b);
    }

    @Implementation
    protected static void onError(long nListenerAddr, int nError) {
        Engine.call(null, "ImagePicker.onError", nListenerAddr, nError);
    }

    @Implementation
    protected static void onFileName(long nListenerAddr, String sFileName) {
        Engine.call(null, "ImagePicker.onFileName", nListenerAddr, sFileName);
    }
}
