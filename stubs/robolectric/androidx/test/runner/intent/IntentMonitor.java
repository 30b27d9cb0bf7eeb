// Stand-in for androidx.test (not served): only what Robolectric 4.18.1 calls.
package androidx.test.runner.intent;

public interface IntentMonitor {
}
