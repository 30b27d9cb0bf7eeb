// Stand-in for Firebase (not served): the app instance's push token.
package com.google.firebase.iid;

public final class InstanceIdResult {
    private final String m_strToken;

    InstanceIdResult(String token) {
        m_strToken = token;
    }

    public String getToken() {
        return m_strToken;
    }
}
