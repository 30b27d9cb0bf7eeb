// Stands in for the missing native library "health": records the native calls of SoundPlayer and
// answers each with the value a test set for it, else its type's default.
package engine;

import com.norvolin.soundplayer.SoundPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoundPlayer.class)
public class ShadowSoundPlayer {
    @Implementation
    protected static void onSoundCompleted(long nNativePlayerPtr) {
        Engine.call(null, "SoundPlayer.onSoundCompleted", nNativePlayerPtr);
    }
}
