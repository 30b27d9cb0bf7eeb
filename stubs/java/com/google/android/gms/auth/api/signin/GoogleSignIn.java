// Stand-in for Google sign-in (not served, not rebuilt): nobody is signed in unless a test signs
// an account in; a permission request starts the sign-in activity for a result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SCOPES = "scopes";

    private static volatile GoogleSignInAccount s_account = null;

    /**
     * For tests: the account that is signed in from now on, or null for nobody.
     */
    public static void signInForTest(GoogleSignInAccount account) {
        s_account = account;
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return s_account;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.m_grantedScopes.containsAll(Arrays.asList(scopes));
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        String[] uris = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            uris[i] = scopes[i].toString();
        }
        // Grants nothing itself; a test must sign in an account holding the scopes.
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SCOPES, uris), requestCode);
    }
}
