// Stand-in for Google Fit (not served, Google's servers not rebuilt): the clients keep what is
// inserted in this process's memory and complete their tasks at once.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.request.HistoryClient;
import com.google.android.gms.fitness.request.RecordingClient;
import com.google.android.gms.fitness.request.SessionsClient;

public final class Fitness {
    /**
     * Shared by every caller; the context and account are ignored.
     */
    private static final HistoryClient history = new HistoryClient();
    private static final SessionsClient sessions = new SessionsClient();
    private static final RecordingClient recording = new RecordingClient();

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return history;
    }

    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
        return sessions;
    }

    public static RecordingClient getRecordingClient(Context context, GoogleSignInAccount account) {
        return recording;
    }
}
