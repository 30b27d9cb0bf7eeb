package com.dalnozo.GoogleFit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.HealthFields;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.HistoryClient;

import engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitControllerTest {
    private static final Scope BODY = new Scope("https://www.googleapis.com/auth/fitness.body.write");
    private static final Scope BLOOD_PRESSURE = new Scope("https://www.googleapis.com/auth/fitness.blood_pressure.write");
    private Activity activity;
    private GoogleFitController fit;
    private HistoryClient history;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fit = GoogleFitController.create(activity);
        fit.setListener(90);
        history = Fitness.getHistoryClient(activity, null);
        ((List<?>) ReflectionHelpers.getField(history, "m_points")).clear();
        ((List<?>) ReflectionHelpers.getField(Fitness.getSessionsClient(activity, null), "m_sessions")).clear();
    }

    @After
    public void tearDown() {
        Engine.reset();
        GoogleSignIn.signInForTest(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<DataPoint> stored(DataType type) {
        List<DataPoint> points = new ArrayList<>();
        for (DataPoint point : history.getStoredDataPoints()) {
            if (point.getDataSource().getDataType() == type) {
                points.add(point);
            }
        }
        return points;
    }

    @Test
    public void withoutAccountExportsFailAtOnce() {
        fit.exportWeightMeasurement(1, "", "", "", 1000, 70f);
        assertArrayEquals(new Object[]{90L, 1L, false, "No user signed in"}, Engine.last("GoogleFitController.onExportFinished").args);
        fit.exportSleep(2, "", "", "", 1000, 5000);
        assertArrayEquals(new Object[]{90L, 2L, false, "No user is signed in"}, Engine.last("GoogleFitController.onExportFinished").args);
    }

    @Test
    public void measurementsLandInHistory() {
        GoogleSignIn.signInForTest(new GoogleSignInAccount("user@example.com"));
        fit.exportBloodPressureMeasurement(3, "Acme", "BP1", "u1", 5000, 120, 80, 3, 9);
        fit.exportGlucoseMeasurement(4, "", "", "", 6000, 95, 2, 1);
        fit.exportWeightMeasurement(5, "", "", "", 7000, 70.5f);
        fit.exportFatPercentMeasurement(6, "", "", "", 7000, 21.5f);
        idle();
        assertEquals(4, Engine.calls("GoogleFitController.onExportFinished").size());
        assertArrayEquals(new Object[]{90L, 3L, true, ""}, Engine.calls("GoogleFitController.onExportFinished").get(0).args);

        DataPoint bp = stored(HealthDataTypes.TYPE_BLOOD_PRESSURE).get(0);
        assertEquals(120f, bp.getValue(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC).asFloat(), 0);
        assertEquals(HealthFields.BODY_POSITION_LYING_DOWN, bp.getValue(HealthFields.FIELD_BODY_POSITION).asInt());
        assertEquals(9, bp.getValue(HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION).asInt());
        assertEquals(5000, bp.getTimestamp(TimeUnit.MILLISECONDS));
        DataPoint glucose = stored(HealthDataTypes.TYPE_BLOOD_GLUCOSE).get(0);
        assertEquals(3, glucose.getValue(HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL).asInt());
        assertEquals(2, glucose.getValue(HealthFields.FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE).asInt());
        assertEquals(70.5f, stored(DataType.TYPE_WEIGHT).get(0).getValue(Field.FIELD_WEIGHT).asFloat(), 0);
        assertEquals(1, stored(DataType.TYPE_BODY_FAT_PERCENTAGE).size());
    }

    @Test
    public void glucoseBeforeSleepAndOtherSource() {
        GoogleSignIn.signInForTest(new GoogleSignInAccount("user@example.com"));
        fit.exportGlucoseMeasurement(7, "", "", "", 8000, 110, 4, 5);
        idle();
        DataPoint glucose = stored(HealthDataTypes.TYPE_BLOOD_GLUCOSE).get(0);
        assertEquals(2, glucose.getValue(HealthFields.FIELD_TEMPORAL_RELATION_TO_SLEEP).asInt());
        assertEquals(0, glucose.getValue(HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL).asInt());
        assertEquals(6, glucose.getValue(HealthFields.FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE).asInt());
    }

    @Test
    public void heartRateGoesInPartsAndActivityAsIntervals() {
        GoogleSignIn.signInForTest(new GoogleSignInAccount("user@example.com"));
        int count = 2500;
        long[] offsets = new long[count];
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = i * 1000L;
            values[i] = 60 + i % 40;
        }
        fit.exportHeartRateMeasurement(8, "", "", "", 100000, offsets, values);
        idle();
        assertEquals(3, Engine.calls("GoogleFitController.onExportFinished").size());
        assertEquals(count, stored(DataType.TYPE_HEART_RATE_BPM).size());

        fit.exportActivity(9, "", "", "", 1000, offsets, values);
        idle();
        List<DataPoint> steps = stored(DataType.TYPE_STEP_COUNT_DELTA);
        assertEquals(count, steps.size());
        assertEquals(1000, steps.get(0).getStartTime(TimeUnit.MILLISECONDS));
        assertEquals(values[0], steps.get(0).getValue(Field.FIELD_STEPS).asInt());
        // each sample spans from the previous one's offset, across parts too
        assertEquals(1000 + offsets[999], steps.get(1000).getStartTime(TimeUnit.MILLISECONDS));
        assertEquals(1000 + offsets[1000], steps.get(1000).getEndTime(TimeUnit.MILLISECONDS));
        assertEquals(values[1000], steps.get(1000).getValue(Field.FIELD_STEPS).asInt());
    }

    @Test
    public void sleepBecomesASession() {
        GoogleSignIn.signInForTest(new GoogleSignInAccount("user@example.com"));
        fit.exportSleep(10, "", "", "", 1_000_000, 28_800_000);
        idle();
        Session session = Fitness.getSessionsClient(activity, null).getStoredSessions().get(0);
        assertEquals("sleep", session.getActivity());
        assertEquals(29_800_000, session.getEndTime(TimeUnit.MILLISECONDS));
        assertArrayEquals(new Object[]{90L, 10L, true, ""}, Engine.last("GoogleFitController.onExportFinished").args);
    }

    @Test
    public void deleteRemovesEachTypeInRangeOfTheSameDevice() {
        GoogleSignIn.signInForTest(new GoogleSignInAccount("user@example.com"));
        fit.exportBloodPressureMeasurement(11, "Acme", "BP1", "u1", 5000, 120, 80, 1, 1);
        fit.exportHeartRateMeasurement(12, "Acme", "BP1", "u1", 5000, new long[]{0}, new int[]{70});
        fit.exportBloodPressureMeasurement(13, "Acme", "BP1", "u1", 90000, 130, 85, 1, 1);
        fit.deleteMeasurement(99, 0, Long.MAX_VALUE, "Acme", "BP1", "u1");
        assertEquals(2, stored(HealthDataTypes.TYPE_BLOOD_PRESSURE).size());

        fit.deleteMeasurement(2, 0, 10000, "Acme", "BP1", "u1");
        idle();
        assertEquals(1, stored(HealthDataTypes.TYPE_BLOOD_PRESSURE).size());
        assertEquals(90000, stored(HealthDataTypes.TYPE_BLOOD_PRESSURE).get(0).getTimestamp(TimeUnit.MILLISECONDS));
        assertEquals(0, stored(DataType.TYPE_HEART_RATE_BPM).size());
    }

    @Test
    public void permissionsMapToFitScopes() {
        GoogleSignIn.signInForTest(new GoogleSignInAccount("user@example.com", BODY, BLOOD_PRESSURE));
        ReflectionHelpers.callInstanceMethod(fit, "hasPermission", ClassParameter.from(int.class, 1003));
        assertArrayEquals(new Object[]{90L, true}, Engine.last("GoogleFitController.onHasPermissionResult").args);
        ReflectionHelpers.callInstanceMethod(fit, "hasPermission", ClassParameter.from(int.class, 1004));
        assertArrayEquals(new Object[]{90L, false}, Engine.last("GoogleFitController.onHasPermissionResult").args);
        ReflectionHelpers.callInstanceMethod(fit, "hasPermission", ClassParameter.from(int.class, 7));
        assertEquals(3, Engine.calls("GoogleFitController.onHasPermissionResult").size());

        ReflectionHelpers.callInstanceMethod(fit, "requestPermission", ClassParameter.from(int.class, 7));
        assertArrayEquals(new Object[]{90L, false}, Engine.last("GoogleFitController.onRequestPermissionResult").args);
        ReflectionHelpers.callInstanceMethod(fit, "requestPermission", ClassParameter.from(int.class, 1005));
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(398, ask.requestCode);
        assertArrayEquals(new String[]{"https://www.googleapis.com/auth/fitness.oxygen_saturation.write"}, ask.intent.getStringArrayExtra(GoogleSignIn.EXTRA_SCOPES));
        GoogleFitController.onActivityResult(398, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Object[]{90L, false}, Engine.last("GoogleFitController.onRequestPermissionResult").args);
        assertTrue(Engine.calls("GoogleFitController.onRequestPermissionResult").size() == 2);
    }
}
