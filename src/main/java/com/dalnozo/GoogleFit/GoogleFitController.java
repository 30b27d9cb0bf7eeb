/*
 * Writes health measurements from an Android app into Google Fit, deletes them, and checks or
 * requests the write permissions this needs, with results reported back through three native
 * static callbacks. Each export method builds a DataSet (or, for sleep, a Session) tagged with
 * this app's package and an optional device. exportSet or the sessions client then inserts it for
 * the last signed-in Google account and calls onExportFinished with the caller's measurement id.
 * The listener handle set by setListener is static and is passed to every native callback, so it
 * must be set before any export or permission call. Permission requests finish asynchronously in
 * the static onActivityResult, which the hosting activity has to forward its results to.
 */
package com.dalnozo.GoogleFit;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.HealthFields;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dalnozo.logger.Logger;

import java.util.concurrent.TimeUnit;

public class GoogleFitController {
    /**
     * Request code handed to GoogleSignIn.requestPermissions; onActivityResult reacts only to
     * results carrying this same code.
     */
    private final static int REQUEST_CODE = 398;

    /**
     * Codes a caller passes to hasPermission and requestPermission; permissionCodeToScope turns
     * each into the OAuth scopes to check or request.
     */
    private final static int PERMISSION_BODY = 1001;
    private final static int PERMISSION_ACTIVITY = 1002;
    private final static int PERMISSION_BLOOD_PRESSURE = 1003;
    private final static int PERMISSION_GLUCOSE = 1004;
    private final static int PERMISSION_OXYGEN = 1005;
    private final static int PERMISSION_TEMPERATURE = 1006;

    /**
     * Measurement type codes accepted by deleteMeasurement; measurementTypeCodeToDataTypes maps
     * each to the Fit data types to delete.
     */
    private final static int RDT_HEART_RATE = 8;
    private final static int RDT_ACTIVITY = 15;
    private final static int RDT_BLOOD_PRESSURE = 2;
    private final static int RDT_WEIGHT = 6;
    private final static int RDT_GLUCOSE = 3;
    private final static int RDT_OXYGEN = 4;
    private final static int RDT_TEMPERATURE = 5;
    private final static int RDT_SLEEP = 17;

    /**
     * Static rather than per instance so the static onActivityResult can reach it; every
     * controller shares it and the last setListener call wins. Volatile so a value written on one
     * thread is seen by reads on another.
     */
    private volatile static long mListenerPtr = 0;

    private Activity mActivity = null;

    private GoogleFitController(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Only way to get an instance, since the constructor is private; the activity is used to build
     * data sources, look up the signed-in account and launch permission requests.
     */
    public static GoogleFitController create(Activity activity) {
        return new GoogleFitController(activity);
    }

    /**
     * Stores the handle passed back in every native callback; it is shared by all instances.
     */
    public void setListener(long listenerPtr) {
        mListenerPtr = listenerPtr;
    }

    /**
     * Deletes this app's raw data recorded for the given device between startMillis and endMillis,
     * for every data type the measurement code maps to. A blood pressure code also deletes heart
     * rate, and a weight code also deletes body fat percentage. An unknown code yields no types,
     * so the loop never runs. The outcome is only logged, never reported to the native listener.
     */
    public void deleteMeasurement(int measurementType, long startMillis, long endMillis, String deviceMan, String deviceModel, String deviceUuid) {
        for (DataType dataType: measurementTypeCodeToDataTypes(measurementType)) {
            // Unlike buildDataSet, a Device is always attached here, even when manufacturer or
            // model is empty.
            DataSource ds = new DataSource.Builder()
                    .setDataType(dataType)
                    .setAppPackageName(mActivity)
                    .setDevice(new Device(deviceMan, deviceModel, deviceUuid, 0))
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataDeleteRequest request = new DataDeleteRequest.Builder()
                    .addDataSource(ds)
                    .addDataType(dataType)
                    .setTimeInterval(startMillis, endMillis, TimeUnit.MILLISECONDS)
                    .build();

            // The account is looked up again for each data type; with no signed-in account each
            // type is skipped with a log line.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);

            if (account != null) {
                Fitness.getHistoryClient(mActivity, account)
                        .deleteData(request)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                Logger.str("GoogleFit::deleteMeasurement::onComplete(" + task.isSuccessful() + ")");
                            }
                        });
            } else {
                Logger.str("GoogleFit::deleteMeasurement no account signed in");
            }
        }
    }

    /**
     * Builds one blood pressure point on a data source for the given device and hands it to
     * exportSet, which reports completion under id.
     */
    public void exportBloodPressureMeasurement(final long id, String deviceMan, String deviceModel, String deviceUid, long timestamp, int systolic, int diastolic, int position, int measurementLocation) {
        DataSet dataSet = buildDataSet(deviceMan, deviceModel, deviceUid, HealthDataTypes.TYPE_BLOOD_PRESSURE);
        DataPoint dataPoint = dataSet.createDataPoint();

        dataPoint.setTimestamp(timestamp, TimeUnit.MILLISECONDS);

        dataPoint.getValue(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC).setFloat(systolic);
        dataPoint.getValue(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC).setFloat(diastolic);
        dataPoint.getValue(HealthFields.FIELD_BODY_POSITION).setInt(position);
        dataPoint.getValue(HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION).setInt(measurementLocation);

        // Overwrites the raw position: 1 becomes standing up, 2 sitting down, 3 lying down; 0 or
        // any value outside 1 to 3 keeps the raw number written above.
        if (position > 0 && position < 4) {
            dataPoint.getValue(HealthFields.FIELD_BODY_POSITION).setInt(position == 1 ? HealthFields.BODY_POSITION_STANDING_UP : (position == 2 ? HealthFields.BODY_POSITION_SITTING_DOWN : HealthFields.BODY_POSITION_LYING_DOWN));
        }

        if (measurementLocation > 0 && measurementLocation < 5) {
            // Locations 1 to 4 are passed through; any other value keeps the raw number written above.
            dataPoint.getValue(HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION).setInt(measurementLocation == 1 ? 1 : (measurementLocation == 2 ? 2 : (measurementLocation == 3 ? 3 : 4)));
        }

        dataSet.add(dataPoint);

        exportSet(id, dataSet);
    }

    /**
     * Writes one glucose point with the level as a float, then maps the caller's codes onto Fit's
     * field values before exporting it under id.
     */
    public void exportGlucoseMeasurement(final long id, String deviceMan, String deviceModel, String deviceUid, long timestamp, int value, int temporalMeal, int specimenSource) {
        DataSet dataSet = buildDataSet(deviceMan, deviceModel, deviceUid, HealthDataTypes.TYPE_BLOOD_GLUCOSE);
        DataPoint dataPoint = dataSet.createDataPoint();

        dataPoint.setTimestamp(timestamp, TimeUnit.MILLISECONDS);

        dataPoint.getValue(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL).setFloat(value);

        // temporalMeal 1, 2 and 3 are stored as 2, 3 and 4; temporalMeal 4 instead sets the
        // relation to sleep below, and any other value sets neither field.
        if (temporalMeal > 0 && temporalMeal < 4) {
            dataPoint.getValue(HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL).setInt(temporalMeal == 1 ? 2 : (temporalMeal == 2 ? 3 : 4));
        }

        if (temporalMeal == 4) {
            dataPoint.getValue(HealthFields.FIELD_TEMPORAL_RELATION_TO_SLEEP).setInt(2);
        }

        // specimenSource 1 is stored as 2, 2 as 3, and every other positive value as 6; zero or a
        // negative value leaves the field unset.
        if (specimenSource > 0) {
            dataPoint.getValue(HealthFields.FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE).setInt(specimenSource == 1 ? 2 : (specimenSource == 2 ? 3 : 6));
        }

        dataSet.add(dataPoint);

        exportSet(id, dataSet);
    }

    /**
     * Weight is written through its named field, while fat percentage below sets its value
     * positionally.
     */
    public void exportWeightMeasurement(final long id, String deviceMan, String deviceModel, String deviceUid, long timestamp, float value) {
        DataSet dataSet = buildDataSet(deviceMan, deviceModel, deviceUid, DataType.TYPE_WEIGHT);
        DataPoint dataPoint = dataSet.createDataPoint();

        dataPoint.setTimestamp(timestamp, TimeUnit.MILLISECONDS);
        dataPoint.getValue(Field.FIELD_WEIGHT).setFloat(value);

        dataSet.add(dataPoint);

        exportSet(id, dataSet);
    }

    public void exportFatPercentMeasurement(final long id, String deviceMan, String deviceModel, String deviceUid, long timestamp, float value) {
        DataSet dataSet = buildDataSet(deviceMan, deviceModel, deviceUid, DataType.TYPE_BODY_FAT_PERCENTAGE);
        DataPoint dataPoint = dataSet.createDataPoint();

        dataPoint.setTimestamp(timestamp, TimeUnit.MILLISECONDS);
        // Sets the point's values in field order; body fat percentage has a single float field, so
        // value fills it.
        dataPoint.setFloatValues(value);

        dataSet.add(dataPoint);

        exportSet(id, dataSet);
    }

    public void exportHeartRateMeasurement(final long id, String deviceMan, String deviceModel, String deviceUid, long timestamp, long[] offsets, int[] values) {
        // Ceiling division splits the series into sets of at most PART_SIZE points, each inserted
        // separately under the same id, so onExportFinished fires once per set. Example: 2500
        // values give (2500 + 999) / 1000 = 3 sets covering indices 0 to 999, 1000 to 1999 and
        // 2000 to 2499. An empty array gives zero sets and no callback at all.
        int numSets = (values.length + PART_SIZE - 1) / PART_SIZE;
        for (int i=0; i<numSets; i++) {
            exportSet(id, fillSetWithPoints(buildDataSet(deviceMan, deviceModel, deviceUid, DataType.TYPE_HEART_RATE_BPM), Field.FIELD_BPM, timestamp, offsets, values, i));
        }
    }

    /**
     * Same chunking as heart rate, but each sample becomes a step-count interval ending at its own
     * offset, built by fillSetWithIntervalPoints.
     */
    public void exportActivity(final long id, String deviceMan, String deviceModel, String deviceUid, long timestamp, long[] offsets, int[] values) {
        int numSets = (values.length + PART_SIZE - 1) / PART_SIZE;
        for (int i=0; i<numSets; i++) {
            exportSet(id, fillSetWithIntervalPoints(buildDataSet(deviceMan, deviceModel, deviceUid, DataType.TYPE_STEP_COUNT_DELTA), Field.FIELD_STEPS, timestamp, offsets, values, i));
        }

        Logger.str("end");
    }

    public void exportSleep(final long id, String deviceMan, String deviceModel, String deviceUid, long timestamp, long duration) {
        Logger.str("GoogleFitController::exportSleep(" + timestamp + ", " + duration + ")");

        // Records sleep as a Sessions API session rather than data points, so no device or data
        // source is attached. The end is start plus duration; for example, timestamp T with
        // duration 28,800,000 ms ends eight hours later.
        Session session = new Session.Builder()
                .setStartTime(timestamp, TimeUnit.MILLISECONDS)
                .setEndTime(timestamp + duration, TimeUnit.MILLISECONDS)
                .setActivity("sleep")
                .build();

        SessionInsertRequest insertRequest = new SessionInsertRequest.Builder()
                .setSession(session)
                .build();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);

        // With no account the failure is reported synchronously, before this method returns;
        // otherwise the callback comes later from the task listener.
        if (account == null) {
            onExportFinished(mListenerPtr, id, false, "No user is signed in");
        } else {
            Logger.str("Inserting the session in the Sessions API");

            Fitness.getSessionsClient(mActivity, account)
                    .insertSession(insertRequest)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            onExportFinished(mListenerPtr, id, task.isSuccessful(),
                                    task.getException() != null ? task.getException().getMessage() : "");
                        }
                    });
        }
    }

    /**
     * Maximum number of points per inserted DataSet; both chunked exports and both fill methods
     * derive their index ranges from it.
     */
    private final static int PART_SIZE = 1000;

    /**
     * Adds one instantaneous point per sample in the part's slice, at timestamp plus that sample's
     * offset in milliseconds. The slice end is clamped to offsets.length, so the last part may be
     * short, and values must hold an entry for each index in the slice.
     */
    private DataSet fillSetWithPoints(DataSet ds, Field field, long timestamp, long[] offsets, int[] values, int part) {
        Logger.str("timestamp: " + timestamp);
        for (int c=part * PART_SIZE, len = Math.min(offsets.length, (part + 1) * PART_SIZE); c<len; c++) {
            Logger.str("timestamp: " + offsets[c] + " " + values[c]);
            DataPoint dataPoint = ds.createDataPoint();
            dataPoint.setTimestamp(timestamp + offsets[c], TimeUnit.MILLISECONDS);
            dataPoint.getValue(field).setFloat(values[c]);
            ds.add(dataPoint);
        }

        return ds;
    }

    /**
     * Adds one step-count point per sample, each covering the interval from the previous sample's
     * offset to its own, so every value counts the steps since the prior sample.
     */
    private DataSet fillSetWithIntervalPoints(DataSet ds, Field field, long timestamp, long[] offsets, int[] values, int part) {
        // The first sample of the first part has no previous offset, so its interval starts at the
        // base timestamp itself; that of a later part starts at the previous sample's offset.
        DataPoint dataPoint = ds.createDataPoint();
        dataPoint.setTimeInterval(part == 0 ? timestamp : timestamp + offsets[part * PART_SIZE - 1], timestamp + offsets[part * PART_SIZE], TimeUnit.MILLISECONDS);
        dataPoint.getValue(field).setInt(values[part * PART_SIZE]);
        ds.add(dataPoint);

        Logger.str("timestamp: " + timestamp);
        // Example: timestamp T, offsets {0, 60000, 120000}, values {5, 40, 12}, part 0 gives
        // points T..T with 5 steps, T..T+60000 with 40, and T+60000..T+120000 with 12.
        for (int c=part * PART_SIZE + 1, len = Math.min(offsets.length, (part + 1) * PART_SIZE); c<len; c++) {
            Logger.str("timestamp: " + offsets[c-1] + " " + offsets[c] + " " + values[c]);
            dataPoint = ds.createDataPoint();
            dataPoint.setTimeInterval(timestamp + offsets[c-1], timestamp + offsets[c], TimeUnit.MILLISECONDS);
            dataPoint.getValue(field).setInt(values[c]);
            ds.add(dataPoint);
        }

        return ds;
    }

    /**
     * Static so the hosting activity can forward results without holding the controller. It tells
     * the listener whether the permission screen returned RESULT_OK and ignores any other request
     * code.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                Logger.str("GoogleFitController.onActivityResult: " + resultCode);
                onRequestPermissionResult(mListenerPtr, resultCode == Activity.RESULT_OK);
                break;
        }
    }

    /**
     * Reports through onHasPermissionResult whether the last signed-in account already holds every
     * scope for the code; an unknown code reports false without asking GoogleSignIn.
     */
    private void hasPermission(int permissionCode) {
        Logger.str("GoogleFitController::hasPermission() permissionCode = " + permissionCode);

        Scope[] scope = permissionCodeToScope(permissionCode);

        if (scope.length == 0) {
            Logger.str("GoogleFitController::hasPermission() scope is null");
            onHasPermissionResult(mListenerPtr, false);
        } else {
            onHasPermissionResult(mListenerPtr, GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(mActivity), scope));
        }
    }

    /**
     * Starts the Google permission screen for the code's scopes; its answer arrives later through
     * onActivityResult with REQUEST_CODE. An unknown code is answered false at once through the
     * same onRequestPermissionResult callback.
     */
    private void requestPermission(int permissionCode) {
        Logger.str("GoogleFitController::requestPermission() permissionCode = " + permissionCode);

        Scope[] scope = permissionCodeToScope(permissionCode);

        if (scope.length == 0) {
            Logger.str("GoogleFitController::requestPermission() scope is null");
            onRequestPermissionResult(mListenerPtr, false);
        } else {
            GoogleSignIn.requestPermissions(mActivity, REQUEST_CODE, GoogleSignIn.getLastSignedInAccount(mActivity), scope);
        }
    }

    private DataSet buildDataSet(String deviceMan, String deviceModel, String deviceUid, DataType dataType) {
        // A Device is attached only when both manufacturer and model are non-empty; the uid may be
        // empty. Otherwise the source names only this app.
        Device device = !deviceMan.isEmpty() && !deviceModel.isEmpty() ? new Device(deviceMan, deviceModel, deviceUid, 0) : null;

        return DataSet.create(new DataSource.Builder()
                .setDataType(dataType)
                .setAppPackageName(mActivity)
                .setDevice(device)
                .setType(DataSource.TYPE_RAW)
                .build());
    }

    /**
     * Inserts the set into the Fit history for the last signed-in account and reports the outcome
     * with the measurement id through onExportFinished. Without an account it reports failure
     * immediately. On completion the message is the exception text, or an empty string when there
     * is none.
     */
    private void exportSet(final long id, DataSet ds) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);

        if (account == null) {
            onExportFinished(mListenerPtr, id, false, "No user signed in");
        } else {
            Fitness.getHistoryClient(mActivity, account)
                    .insertData(ds)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            onExportFinished(mListenerPtr, id, task.isSuccessful(),
                                    task.getException() != null ? task.getException().getMessage() : "");
                        }
                    });
        }
    }

    /**
     * Maps a permission code to the Fit write scopes it needs; blood pressure needs the body write
     * scope as well as its own. Unknown codes return an empty array, which both callers treat as a
     * denied permission.
     */
    private Scope[] permissionCodeToScope(int permissionCode) {
        switch (permissionCode)
        {
            case PERMISSION_BODY:
                return new Scope[]{new Scope("https://www.googleapis.com/auth/fitness.body.write")};

            case PERMISSION_ACTIVITY:
                return new Scope[]{new Scope("https://www.googleapis.com/auth/fitness.activity.write")};

            case PERMISSION_BLOOD_PRESSURE:
                return new Scope[]{new Scope("https://www.googleapis.com/auth/fitness.body.write"), new Scope("https://www.googleapis.com/auth/fitness.blood_pressure.write")};

            case PERMISSION_GLUCOSE:
                return new Scope[]{new Scope("https://www.googleapis.com/auth/fitness.blood_glucose.write")};

            case PERMISSION_OXYGEN:
                return new Scope[]{new Scope("https://www.googleapis.com/auth/fitness.oxygen_saturation.write")};

            case PERMISSION_TEMPERATURE:
                return new Scope[]{new Scope("https://www.googleapis.com/auth/fitness.body_temperature.write")};

            default:
                Logger.str("[E] Google Fit: unknown permission code");
                return new Scope[]{};
        }
    }

    /**
     * Unknown codes return an empty array after logging, which leaves deleteMeasurement with
     * nothing to delete.
     */
    private DataType[] measurementTypeCodeToDataTypes(int measurementType) {
        switch (measurementType) {
            case RDT_ACTIVITY:
                return new DataType[]{DataType.TYPE_STEP_COUNT_DELTA};

            case RDT_BLOOD_PRESSURE:
                return new DataType[]{HealthDataTypes.TYPE_BLOOD_PRESSURE, DataType.TYPE_HEART_RATE_BPM};

            case RDT_HEART_RATE:
                return new DataType[]{DataType.TYPE_HEART_RATE_BPM};

            case RDT_GLUCOSE:
                return new DataType[]{HealthDataTypes.TYPE_BLOOD_GLUCOSE};

            case RDT_OXYGEN:
                return new DataType[]{HealthDataTypes.TYPE_OXYGEN_SATURATION};

            case RDT_TEMPERATURE:
                return new DataType[]{HealthDataTypes.TYPE_BODY_TEMPERATURE};

            case RDT_WEIGHT:
                return new DataType[]{DataType.TYPE_WEIGHT, DataType.TYPE_BODY_FAT_PERCENTAGE};

            default:
                Logger.str("[E] invalid measyrementType passed " + measurementType);
                return new DataType[] {};
        }
    }

    /**
     * Implemented in native code; each receives the listener handle last stored by setListener.
     */
    private native static void onHasPermissionResult(long listenerPtr, boolean result);

    private native static void onRequestPermissionResult(long listenerPtr, boolean result);

    private native static void onExportFinished(long listenerPtr, long measurementId, boolean result, String message);
}
