// Stand-in for androidx.test (not served): only what Robolectric 4.18.1 calls.
package androidx.test.platform.app;

import android.app.Instrumentation;
import android.os.Bundle;

public final class InstrumentationRegistry {
    /**
     * Keeps nothing, unlike androidx.test.
     */
    public static void registerInstance(Instrumentation instrumentation, Bundle arguments) {
    }
}
