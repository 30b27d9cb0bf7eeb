/*
 * Bridges the Google Play services Credentials API to native code. connect builds and connects a
 * GoogleApiClient, and readCredentials, saveCredentials, disable and deleteCredentials then act on
 * that client. Outcomes go back through the native callbacks, each given the pointer stored by
 * setListener, so setListener has to run before connect for the pointer to be in place when
 * callbacks fire. When a read or save needs the user to choose or confirm, a system dialog is
 * started on the held activity with a request code. The host activity must then forward its result
 * to the static onActivityResult, which routes it by that code to the read or save callback.
 */
package com.dalnozo.SmartLock;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.dalnozo.logger.Logger;

// Helper for SmartLock integration
public class SmartLock
{
    /**
     * Static, so the client from the most recent connect is shared by every instance; it stays
     * null until connect runs, which saveCredentials checks.
     */
    private static GoogleApiClient mClient;
    /**
     * Opaque native value passed unchanged as the first argument of each native callback; it is 0
     * until setListener runs and is shared by all instances.
     */
    private static long mListenerPtr;
    private static final int RC_SIGN_IN = 1;
    /**
     * Request code given to startResolutionForResult for a read; onActivityResult matches it to
     * send the returned intent to onReadResult.
     */
    private static final int RC_CREDENTIALS_READ = 22344;
    /**
     * Request code for the save dialog; onActivityResult matches it to report through
     * onSaveResult.
     */
    private static final int RC_CREDENTIALS_SAVE = 38723;

    /**
     * Activity used to build the client and to host the resolution dialogs.
     */
    private Activity mActivity = null;

    public void setListener(long lPtr)
    {
        mListenerPtr = lPtr;
    }

    static native void onInitializationFinished(long nListener, boolean bSuccess);
    /**
     * On failure, username and password are passed as null.
     */
    static native void onReadResult(long nListener, boolean bSuccess, String username, String password);
    static native void onSaveResult(long nListener, boolean bSuccess);

    public static SmartLock create(Activity a)
    {
        return new SmartLock(a);
    }

    private SmartLock(Activity a)
    {
        mActivity = a;
    }

    public void connect()
    {
        CredentialsOptions options = new CredentialsOptions.Builder()
                .forceEnableSaveDialog()
                .build();
        mClient = new GoogleApiClient.Builder(mActivity)
                .addApi(Auth.CREDENTIALS_API, options)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks ()
                {
                    @Override public void onConnected(Bundle bundle) {
                        Logger.str("Connected to GoogleApiClient!");
                        // Success is reported only here, once the client is connected; reads and
                        // saves are meant to follow this callback.
                        onInitializationFinished(mListenerPtr, true);
                    }

                    // A suspension is only logged and nothing reaches native code, so the native
                    // side still holds the earlier success.
                    @Override public void onConnectionSuspended(int cause) {
                        // CAUSE_NETWORK_LOST
                        if (cause == 2) {
                            Logger.str("[E] Connection lost.  Cause: Network Lost.");
                        }
                        // CAUSE_SERVICE_DISCONNECTED
                        else if (cause == 1) {
                            Logger.str("[E] Connection lost.  Reason: Service Disconnected");
                        }
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override public void onConnectionFailed(ConnectionResult connectionResult) {
                        // Every connection failure is reported the same way, whatever the
                        // ConnectionResult holds.
                        onInitializationFinished(mListenerPtr, false);
                    }
                })
                .build();
        // connect is asynchronous; the outcome arrives later in onConnected or onConnectionFailed.
        mClient.connect();
    }

    /**
     * The host activity passes its own onActivityResult arguments here; request codes other than
     * the read and save codes are ignored, so every result of that activity can be forwarded.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.str("SmartLock::onActivityResult()");
        if (requestCode == RC_CREDENTIALS_READ) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen credential comes back as a parcelable extra under this key; if the
                // user cancels, the result code is not RESULT_OK and the else branch reports
                // failure.
                Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                onReadResult(mListenerPtr, true, credential.getId(), credential.getPassword());
            } else {
                onReadResult(mListenerPtr, false, null, null);
            }
        }
        else if (requestCode == RC_CREDENTIALS_SAVE) {
            if (resultCode == Activity.RESULT_OK) {
                onSaveResult(mListenerPtr, true);
            } else {
                onSaveResult(mListenerPtr, false);
            }
        }
    }

    /**
     * Fails at once through onSaveResult if connect has never run; otherwise the outcome arrives
     * asynchronously in the callback below.
     */
    void saveCredentials(String username, String password)
    {
        if (mClient == null)
        {
            onSaveResult(mListenerPtr, false);
            return;
        }

        // Save to credentials manager
        final Credential cred = new Credential.Builder(username).setPassword(password).build();
        // A direct success is reported at once; a resolvable status opens the save dialog, whose
        // answer returns through onActivityResult; any other status, or a failure to start the
        // dialog, reports failure.
        Auth.CredentialsApi.save(mClient, cred).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status)
            {
                if (status.isSuccess()) {
                    onSaveResult(mListenerPtr, true);
                } else if (status.hasResolution()) {
                    try {
                        // No callback is issued here; the result comes only through
                        // onActivityResult under RC_CREDENTIALS_SAVE.
                        status.startResolutionForResult(mActivity, RC_CREDENTIALS_SAVE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        onSaveResult(mListenerPtr, false);
                    }
                } else {
                    onSaveResult(mListenerPtr, false);
                }
            }
        });
    }

    /**
     * Requires connect to have run first, since mClient is passed straight to the request.
     */
    void readCredentials()
    {
        CredentialRequest request = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build();
        Auth.CredentialsApi.request(mClient, request).setResultCallback(
                new ResultCallback<CredentialRequestResult>() {
                    @Override
                    public void onResult(CredentialRequestResult credentialRequestResult) {
                        Status status = credentialRequestResult.getStatus();
                        Logger.str("SmartLock read status: " + status.getStatusCode());
                        if (status.isSuccess()) {
                            // Credential read without any user interaction
                            Credential credential = credentialRequestResult.getCredential();
                            onReadResult(mListenerPtr, true, credential.getId(), credential.getPassword());
                        } else if (status.getStatusCode() == 6) {
                            // Resolution required: let the user pick a saved credential
                            try {
                                // The user's choice returns through onActivityResult under
                                // RC_CREDENTIALS_READ, which takes the credential from the intent
                                // extra.
                                status.startResolutionForResult(mActivity, RC_CREDENTIALS_READ);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                                onReadResult(mListenerPtr, false, null, null);
                            }
                        } else {
                            // Any other status reports failure with null username and password.
                            onReadResult(mListenerPtr, false, null, null);
                        }
                    }
                });
    }

    void disable()
    {
        // The pending result is not waited on, and nothing is reported to native code.
        Auth.CredentialsApi.disableAutoSignIn(mClient);
    }

    void deleteCredentials(String username, String password)
    {
        // The credential to delete is rebuilt from the given username and password.
        final Credential cred = new Credential.Builder(username).setPassword(password).build();
        Auth.CredentialsApi.delete(mClient, cred).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status)
            {
                // The same message is logged whatever the status, and nothing is reported to
                // native code.
                Logger.str("Credentials deleted");
            }
        });
    }
}
