// Stand-in for the Play install referrer library (the Play Store, not rebuilt): answers
// SERVICE_UNAVAILABLE unless a test sets the store's answer.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public final class InstallReferrerClient {
    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }

    private static volatile int s_nResponse = InstallReferrerResponse.SERVICE_UNAVAILABLE;
    private static volatile String s_strReferrer = null;

    private boolean m_bConnected = false;

    /**
     * For tests: the store's answer to the next connections, and the referrer it gives with OK.
     */
    public static void setResponseForTest(int responseCode, String referrer) {
        s_nResponse = responseCode;
        s_strReferrer = referrer;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        m_bConnected = s_nResponse == InstallReferrerResponse.OK;
        // Calls the listener before startConnection returns; the real library answers later, once
        // the store service binds.
        listener.onInstallReferrerSetupFinished(s_nResponse);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!m_bConnected) {
            throw new RemoteException("not connected");
        }
        return new ReferrerDetails(s_strReferrer);
    }

    public void endConnection() {
        m_bConnected = false;
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
