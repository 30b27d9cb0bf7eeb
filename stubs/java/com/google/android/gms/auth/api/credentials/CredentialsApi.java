// Stand-in for Google Play services' Credentials API (not served): keeps the saved credentials in
// memory. A request answers the one saved credential, RESOLUTION_REQUIRED with a picker when there
// are several, and SIGN_IN_REQUIRED when there is none.
package com.google.android.gms.auth.api.credentials;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps saved credentials in this object's memory and ignores every GoogleApiClient argument. Auto
 * sign-in is only recorded, so disableAutoSignIn never changes what request answers. With one
 * saved credential but password login unsupported, request gives SIGN_IN_REQUIRED.
 */
public final class CredentialsApi {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final String ACTION_PICK_CREDENTIAL = "com.google.android.gms.auth.api.credentials.PICKER";

    private final List<Credential> m_saved = new ArrayList<>();
    private boolean m_bAutoSignIn = true;

    public synchronized PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        remove(credential.getId());
        m_saved.add(credential);
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    public synchronized PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
        return new PendingResult<Status>(new Status(remove(credential.getId()) ? Status.SUCCESS : SIGN_IN_REQUIRED));
    }

    public synchronized PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        CredentialRequestResult result;
        if (m_saved.size() == 1 && request.isPasswordLoginSupported()) {
            result = new CredentialRequestResult(new Status(Status.SUCCESS), m_saved.get(0));
        } else if (m_saved.size() > 1) {
            result = new CredentialRequestResult(new Status(RESOLUTION_REQUIRED, new Intent(ACTION_PICK_CREDENTIAL)), null);
        } else {
            result = new CredentialRequestResult(new Status(SIGN_IN_REQUIRED), null);
        }
        return new PendingResult<CredentialRequestResult>(result);
    }

    public synchronized PendingResult<Status> disableAutoSignIn(GoogleApiClient client) {
        m_bAutoSignIn = false;
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    /**
     * For tests: whether automatic sign-in is still on.
     */
    public synchronized boolean isAutoSignInEnabled() {
        return m_bAutoSignIn;
    }

    /**
     * For tests: the credentials saved so far.
     */
    public synchronized List<Credential> getSavedCredentials() {
        return new ArrayList<>(m_saved);
    }

    private boolean remove(String id) {
        for (int i = 0; i < m_saved.size(); i++) {
            if (m_saved.get(i).getId().equals(id)) {
                m_saved.remove(i);
                return true;
            }
        }
        return false;
    }
}
