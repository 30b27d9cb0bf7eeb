// Stand-in for Google Play services (not served): a signed-in Google account and the scopes it granted.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignInAccount {
    final Set<Scope> m_grantedScopes;

    /**
     * Drops the email; only the granted scopes are kept.
     */
    public GoogleSignInAccount(String email, Scope... grantedScopes) {
        m_grantedScopes = new HashSet<>(Arrays.asList(grantedScopes));
    }
}
