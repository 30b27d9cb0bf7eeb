/*
 * Wraps the Google Fit recording and history APIs for step counts of the last signed-in Google
 * account. subscribe makes sure the account holds the activity-read scope, asking the user when it
 * does not, then starts recording step deltas. The answer to that request comes back through
 * Companion.onActivityResult, which the host activity must forward and which finishes the pending
 * subscription. getDataSince reads recorded deltas from a given time up to now. It passes each one
 * to a DataListener, followed by one completion call.
 */
package com.dalnozo.internal;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.dalnozo.logger.Logger;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Steps recorded by Google Fit.
 */
public class GoogleFitStepCounter {
    /**
     * Request code a permission result must carry to be taken as this class's answer.
     */
    static final int REQUEST_CODE = 4097;
    static final Scope ACTIVITY_READ = new Scope("https://www.googleapis.com/auth/fitness.activity.read");

    /**
     * Receives the outcome of isAvailable and of a subscription; true means success.
     */
    public interface CompletionListener {
        void onResult(boolean success);
    }

    /**
     * onData fires once per data point, any number of times, and always before the single
     * onCompleted.
     */
    public interface DataListener {
        void onData(Calendar from, Calendar to, int steps);

        void onCompleted(boolean success);
    }

    /**
     * The subscription waiting for the user's answer to the permission request.
     */
    private static Activity s_pendingActivity = null;
    /**
     * Set only while a permission request is outstanding. A second subscribe meanwhile overwrites
     * both fields, so only the latest caller is answered.
     */
    private static CompletionListener s_pendingListener = null;

    public static final Companion Companion = new Companion();

    /**
     * Static entry point for activity results, since the pending state lives in static fields
     * rather than in an instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public void onActivityResult(int requestCode, int resultCode) {
            if (requestCode != REQUEST_CODE || s_pendingListener == null) {
                return;
            }
            Logger.str("GoogleFitStepCounter.onActivityResult: " + resultCode);
            // The pending pair is taken and cleared before use, so a repeated result for the same
            // request finds nothing and returns.
            CompletionListener listener = s_pendingListener;
            Activity activity = s_pendingActivity;
            s_pendingListener = null;
            s_pendingActivity = null;
            if (resultCode == Activity.RESULT_OK) {
                startRecording(activity, listener);
            } else {
                listener.onResult(false);
            }
        }
    }

    /**
     * True only when Play services report SUCCESS and some account has signed in; the scope is not
     * checked here.
     */
    public void isAvailable(Context context, CompletionListener listener) {
        listener.onResult(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
                && GoogleSignIn.getLastSignedInAccount(context) != null);
    }

    public void subscribe(Activity activity, CompletionListener listener) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        // When the scope is already granted, no dialog is shown and recording starts right away.
        if (GoogleSignIn.hasPermissions(account, ACTIVITY_READ)) {
            startRecording(activity, listener);
        } else {
            s_pendingActivity = activity;
            s_pendingListener = listener;
            GoogleSignIn.requestPermissions(activity, REQUEST_CODE, account, ACTIVITY_READ);
        }
    }

    /**
     * The account is looked up again, since after the permission dialog it may be gone. Without
     * one, the listener gets false at once.
     */
    private static void startRecording(Context context, final CompletionListener listener) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            listener.onResult(false);
            return;
        }
        // Subscribes the account to TYPE_STEP_COUNT_DELTA. The listener gets the task's success,
        // not whether any data exists yet.
        Fitness.getRecordingClient(context, account)
                .subscribe(DataType.TYPE_STEP_COUNT_DELTA)
                .addOnCompleteListener((Task<Void> task) -> listener.onResult(task.isSuccessful()));
    }

    /**
     * startMillis is in epoch milliseconds; the range ends at the clock time when the request is
     * built.
     */
    public void getDataSince(Context context, long startMillis, final DataListener listener) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            listener.onCompleted(false);
            return;
        }
        DataReadRequest request = new DataReadRequest.Builder()
                .read(DataType.TYPE_STEP_COUNT_DELTA)
                .setTimeRange(startMillis, System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                .build();
        Fitness.getHistoryClient(context, account)
                .readData(request)
                .addOnCompleteListener((Task<DataReadResponse> task) -> {
                    if (task.isSuccessful()) {
                        // Each point covers its own interval, for example t to t+300000 ms with
                        // 120 steps. Both ends are turned into Calendars and passed on in the
                        // order the response lists the points.
                        for (DataPoint point : task.getResult().getDataSet(DataType.TYPE_STEP_COUNT_DELTA).getDataPoints()) {
                            listener.onData(toCalendar(point.getStartTime(TimeUnit.MILLISECONDS)),
                                    toCalendar(point.getEndTime(TimeUnit.MILLISECONDS)),
                                    point.getValue(Field.FIELD_STEPS).asInt());
                        }
                    }
                    // Also called on failure, with false; in that case no onData call has been
                    // made.
                    listener.onCompleted(task.isSuccessful());
                });
    }

    /**
     * Calendar.getInstance uses the default time zone and locale.
     */
    private static Calendar toCalendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }
}
