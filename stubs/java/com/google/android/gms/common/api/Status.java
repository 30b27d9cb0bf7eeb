// Stand-in for Google Play services (not served): a status code, and where the user can resolve
// it, the activity that resolves it for a result.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status implements Result {
    public static final int SUCCESS = 0;

    private final int m_nStatusCode;
    private final Intent m_resolution;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, Intent resolution) {
        m_nStatusCode = statusCode;
        m_resolution = resolution;
    }

    public int getStatusCode() {
        return m_nStatusCode;
    }

    public boolean isSuccess() {
        return m_nStatusCode == SUCCESS;
    }

    public boolean hasResolution() {
        return m_resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Throws when there is nothing to resolve; the real Status then does nothing.
        if (m_resolution == null) {
            throw new IntentSender.SendIntentException("no resolution");
        }
        activity.startActivityForResult(m_resolution, requestCode);
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
