// Stand-in for Google Play services (not served): what kind of credential is asked for.
package com.google.android.gms.auth.api.credentials;

/**
 * Holds only whether password login is supported. The library's request can also name account
 * types and ask for id tokens.
 */
public final class CredentialRequest {
    private final boolean m_bPasswordLoginSupported;

    private CredentialRequest(boolean passwordLoginSupported) {
        m_bPasswordLoginSupported = passwordLoginSupported;
    }

    boolean isPasswordLoginSupported() {
        return m_bPasswordLoginSupported;
    }

    public static final class Builder {
        private boolean m_bPasswordLoginSupported = false;

        public Builder setPasswordLoginSupported(boolean supported) {
            m_bPasswordLoginSupported = supported;
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest(m_bPasswordLoginSupported);
        }
    }
}
