// Stands in for the missing native library "health": records the native calls of GcmListenerService and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.ralnovio.diary.GcmListenerService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(GcmListenerService.class)
public class ShadowGcmListenerService extends ShadowService {
    @Implementation
    protected static boolean onGCMMessageReceived(String tag, String message, String url, String observer, String medical_record, String occurredAt, String state) {
        return Engine.call(false, "GcmListenerService.onGCMMessageReceived", tag, message, url, observer, medical_record, occurredAt, state);
    }

    @Implementation
    protected static void setGCMRegistrationID(String id) {
        Engine.call(null, "GcmListenerService.setGCMRegistrationID", id);
    }
}
