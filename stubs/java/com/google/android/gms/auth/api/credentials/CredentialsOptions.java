// Stand-in for Google Play services (not served): options of the Credentials API.
package com.google.android.gms.auth.api.credentials;

public final class CredentialsOptions {
    private final boolean m_bForceEnableSaveDialog;

    private CredentialsOptions(boolean forceEnableSaveDialog) {
        m_bForceEnableSaveDialog = forceEnableSaveDialog;
    }

    public static final class Builder {
        private boolean m_bForceEnableSaveDialog = false;

        public Builder forceEnableSaveDialog() {
            m_bForceEnableSaveDialog = true;
            return this;
        }

        public CredentialsOptions build() {
            return new CredentialsOptions(m_bForceEnableSaveDialog);
        }
    }
}
