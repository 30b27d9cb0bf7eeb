// Stand-in for Google Play services (not served): answers SUCCESS unless a test sets another code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static volatile int s_nAvailability = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * For tests: the code every availability check answers from now on.
     */
    public static void setAvailabilityForTest(int code) {
        s_nAvailability = code;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return s_nAvailability;
    }

    public boolean isUserResolvableError(int code) {
        return code == ConnectionResult.SERVICE_MISSING || code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || code == ConnectionResult.SERVICE_DISABLED;
    }

    public Dialog getErrorDialog(Activity activity, int code, int requestCode) {
        // Ignores the request code and starts nothing; the real dialog resolves the error.
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + code).create();
    }
}
