// Stands in for the missing native library "health": records the native calls of ContactPicker and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.dalnozo.contactpicker.ContactPicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ContactPicker.class)
public class ShadowContactPicker {
    @Implementation
    protected static void onContactPicked(long nListenerPtr, String sName, String sPhoneNumber) {
        Engine.call(null, "ContactPicker.onContactPicked", nListenerPtr, sName, sPhoneNumber);
    }

    @Implementation
    protected static void onError(long nListenerPtr, int nError) {
        Engine.call(null, "ContactPicker.onError", nListenerPtr, nError);
    }
}
