// Stand-in for Google Play services (not served): a result handed to its callback on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R extends Result> {
    private final R m_result;

    public PendingResult(R result) {
        m_result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        // Delivers again on every call; the real one throws once consumed.
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(m_result));
    }
}
