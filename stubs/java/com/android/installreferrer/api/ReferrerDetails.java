// Stand-in for the Play install referrer library (not served): what the store tells of the install.
package com.android.installreferrer.api;

public final class ReferrerDetails {
    private final String m_strReferrer;

    ReferrerDetails(String referrer) {
        m_strReferrer = referrer;
    }

    public String getInstallReferrer() {
        return m_strReferrer;
    }

    /**
     * Always 0 here; the real library gives the store's recorded time.
     */
    public long getReferrerClickTimestampSeconds() {
        return 0;
    }

    public long getInstallBeginTimestampSeconds() {
        return 0;
    }

    public boolean getGooglePlayInstantParam() {
        return false;
    }
}
