// Stand-in for Google Play services (not served): the answer of a credential request.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class CredentialRequestResult implements Result {
    private final Status m_status;
    private final Credential m_credential;

    CredentialRequestResult(Status status, Credential credential) {
        m_status = status;
        m_credential = credential;
    }

    @Override
    public Status getStatus() {
        return m_status;
    }

    public Credential getCredential() {
        return m_credential;
    }
}
