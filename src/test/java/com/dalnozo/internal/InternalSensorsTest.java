/*
 * Robolectric tests of the device layer. InternalDiscovery lists the sources the phone offers, and
 * InternalTransport connects to a source by address, pairs it and streams readings as Engine
 * callbacks. Device features, sensors, permissions, Google sign-in and Play services availability
 * are set through shadows and test hooks before each call. tearDown restores sign-in and
 * availability. Google Fit work completes on the main looper, so those tests call idle() before
 * asserting.
 */
package com.dalnozo.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InternalSensorsTest {
    /**
     * Address the transport connects to for the Google Fit source; discovery lists it last when
     * Fit is usable.
     */
    private static final String FIT = "GoogleFit Step Counter";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's sensor manager; sensors added through its shadow are what discovery and the
     * heart rate transport find.
     */
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    @After
    public void tearDown() {
        Engine.reset();
        GoogleSignIn.signInForTest(null);
        GoogleApiAvailability.setAvailabilityForTest(ConnectionResult.SUCCESS);
    }

    private static void idle() {
        // Runs tasks queued on the main looper, where the Google Fit calls deliver their results;
        // without it the pair and read callbacks would not have fired yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> found() {
        List<String> addresses = new java.util.ArrayList<>();
        for (Engine.Call call : Engine.calls("InternalDiscovery.onDeviceFound")) {
            // The third argument of each onDeviceFound call is the address, collected in reporting
            // order.
            addresses.add((String) call.arg(2));
        }
        return addresses;
    }

    @Test
    public void discoveryReportsWhatTheDeviceHas() {
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE));
        GoogleSignIn.signInForTest(new GoogleSignInAccount("user@example.com"));
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);

        InternalDiscovery discovery = InternalDiscovery.create(app);
        assertTrue(discovery.start(30, true));
        // With every feature, the heart rate sensor, sign-in and body sensor permission present,
        // five entries arrive in this order.
        assertEquals(Arrays.asList("Fitbit Activity Tracker", "FF:FF:FF:FF:FF:FF", "FF:FF:FF:FF:FF:FD", "Samsung HRM sensor", FIT), found());
        assertNull(Engine.last("InternalDiscovery.onPermissionRequired"));
        // Discovery finishes inside start, and the stop call after it must not report finishing
        // again.
        assertEquals(1, Engine.calls("InternalDiscovery.onDiscoveryFinished").size());
        discovery.stop();
        assertEquals(1, Engine.calls("InternalDiscovery.onDiscoveryFinished").size());
        assertTrue(InternalDiscovery.isStepCounterAvailable(app, false));
        assertTrue(InternalDiscovery.isStepCounterAvailable(app, true));
    }

    @Test
    public void discoveryWithoutSensorsAsksForBodySensors() {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE));
        GoogleApiAvailability.setAvailabilityForTest(ConnectionResult.SERVICE_MISSING);
        // The sensor exists but body sensor permission is not granted and Play services are
        // missing, so only the first entry is reported and the permission request carries listener
        // 31 and code 20.
        InternalDiscovery.create(app).start(31, true);
        assertEquals(Arrays.asList("Fitbit Activity Tracker"), found());
        assertArrayEquals(new Object[]{31L, 20}, Engine.last("InternalDiscovery.onPermissionRequired").args);
        assertEquals(1, Engine.calls("InternalDiscovery.onDiscoveryFinished").size());
        // With no step counter feature and no Play services, neither flag value makes the step
        // counter available.
        assertFalse(InternalDiscovery.isStepCounterAvailable(app, false));
        assertFalse(InternalDiscovery.isStepCounterAvailable(app, true));
    }

    /**
     * Each transport is made from the application context, and every callback echoes its listener
     * id as a long first argument.
     */
    private static InternalTransport transport(int listener) {
        InternalTransport transport = InternalTransport.create(RuntimeEnvironment.getApplication());
        transport.setListener(listener);
        return transport;
    }

    @Test
    public void stepCounterAndGoogleFitConnect() throws Exception {
        InternalTransport steps = transport(32);
        steps.connect("FF:FF:FF:FF:FF:FF");
        // This connection reports onConnected off the calling thread, so the test polls up to 100
        // times at 10 ms, about one second.
        for (int i = 0; i < 100 && Engine.last("InternalTransport.onConnected") == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(32L, Engine.last("InternalTransport.onConnected").arg(0));
        steps.disconnect();
        assertEquals(32L, Engine.last("InternalTransport.onDisconnected").arg(0));
        // The Fit source connects without waiting; the log still holds listener 32's call, so
        // asserting 33 proves a new one.
        transport(33).connect(FIT);
        assertEquals(33L, Engine.last("InternalTransport.onConnected").arg(0));
    }

    @Test
    public void pulseCameraSendsFrameAverages() throws Exception {
        transport(34).connect("FF:FF:FF:FF:FF:FD");
        // Without camera permission the connect attempt ends in onDisconnected.
        assertEquals(34L, Engine.last("InternalTransport.onDisconnected").arg(0));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        InternalTransport transport = transport(35);
        transport.connect("FF:FF:FF:FF:FF:FD");
        assertEquals(35L, Engine.last("InternalTransport.onConnected").arg(0));
        // Reflection reaches the pulseCamera field and its camera, so the test can check the torch
        // and push a preview frame.
        PulseCamera pulse = ReflectionHelpers.getField(transport, "pulseCamera");
        Camera camera = ReflectionHelpers.getField(pulse, "m_camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame holds width times height luma bytes followed by half as many interleaved
        // chroma bytes; luma 235 with neutral chroma 128 is near white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 235);
        shadowOf(camera).invokePreviewCallback(frame);
        Engine.Call read = Engine.last("InternalTransport.onRead");
        ByteBuffer rgb = ByteBuffer.wrap((byte[]) read.arg(1));
        double[] expected = ImageProcessing.decodeYUV420SPtoAvg(frame, size.width, size.height);
        // Twelve bytes are three big-endian 4-byte ints, one per channel, each the
        // decodeYUV420SPtoAvg average times 100000, truncated.
        assertEquals(12, read.arg(2));
        for (double channel : expected) {
            assertEquals((int) (channel * 100000), rgb.getInt());
        }
        transport.disconnect();
        // Disconnect must release the camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void heartRateSensorSendsReadings() {
        // With no heart rate sensor and no permission, connecting ends in onDisconnected.
        transport(36).connect("Samsung HRM sensor");
        assertEquals(36L, Engine.last("InternalTransport.onDisconnected").arg(0));

        Sensor heartRate = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        shadowOf(sensors).addSensor(heartRate);
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        InternalTransport transport = transport(37);
        transport.connect("Samsung HRM sensor");
        assertEquals(37L, Engine.last("InternalTransport.onConnected").arg(0));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(heartRate).setValues(new float[]{72.5f}).build());
        // The reading is sent as a big-endian int of the value times 100, so 72.5 gives 7250.
        assertEquals(7250, ByteBuffer.wrap((byte[]) Engine.last("InternalTransport.onRead").arg(1)).getInt());
        transport.disconnect();
        // Disconnect must unregister the sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void pairSubscribesGoogleFitSteps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Pairing this address reports success at once, without idling the looper.
        transport(38).pair("FF:FF:FF:FF:FF:FF", activity);
        assertArrayEquals(new Object[]{38L, true}, Engine.last("InternalTransport.onPairResult").args);

        // An account holding the activity read scope lets the Fit pair subscribe to step count
        // deltas; the result arrives only after idle().
        GoogleSignIn.signInForTest(new GoogleSignInAccount("user@example.com", GoogleFitStepCounter.ACTIVITY_READ));
        transport(39).pair(FIT, activity);
        idle();
        assertArrayEquals(new Object[]{39L, true}, Engine.last("InternalTransport.onPairResult").args);
        assertTrue(Fitness.getRecordingClient(activity, null).isSubscribed(DataType.TYPE_STEP_COUNT_DELTA));
    }

    @Test
    public void writeReadsGoogleFitStepsSinceTheGivenTime() {
        GoogleSignIn.signInForTest(new GoogleSignInAccount("user@example.com"));
        Calendar from = Calendar.getInstance();
        from.set(2026, Calendar.MARCH, 5, 10, 0, 0);
        from.set(Calendar.MILLISECOND, 500);
        DataSet steps = DataSet.create(new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA).setAppPackageName(app).build());
        DataPoint point = steps.createDataPoint().setTimeInterval(from.getTimeInMillis(), from.getTimeInMillis() + 60000, TimeUnit.MILLISECONDS);
        point.getValue(Field.FIELD_STEPS).setInt(321);
        // The clock is set five hours after the inserted one-minute interval of 321 steps, so that
        // data lies in the past when the transport queries history.
        android.os.SystemClock.setCurrentTimeMillis(from.getTimeInMillis() + TimeUnit.HOURS.toMillis(5));
        steps.add(point);
        Fitness.getHistoryClient(app, null).insertData(steps);

        InternalTransport transport = transport(40);
        transport.connect(FIT);
        // The expected record below is compared byte for byte; it arrives only after idle(), and
        // the transport then reports onDisconnected.
        transport.write(new byte[]{5, 3, 26, 9, 0, 0, 0, 0});
        idle();
        byte[] record = (byte[]) Engine.last("InternalTransport.onRead").arg(1);
        assertArrayEquals(new byte[]{5, 3, 26, 10, 0, 0, 1, (byte) 0xF4, 5, 3, 26, 10, 1, 0, 1, (byte) 0xF4, 0, 0, 1, 65}, record);
        assertEquals(40L, Engine.last("InternalTransport.onDisconnected").arg(0));
    }

    @Test
    public void frameAveragesOfNv21() {
        // A null frame yields zeros instead of throwing.
        assertArrayEquals(new double[]{0, 0, 0}, ImageProcessing.decodeYUV420SPtoAvg(null, 2, 2), 0);
        byte[] white = {(byte) 235, (byte) 235, (byte) 235, (byte) 235, (byte) 128, (byte) 128};
        // A 2 by 2 NV21 frame is four luma bytes then one V and U pair; luma 235 with neutral
        // chroma gives about 254 per channel, within a tolerance of 1.
        assertArrayEquals(new double[]{254, 254, 254}, ImageProcessing.decodeYUV420SPtoAvg(white, 2, 2), 1);
        byte[] red = {81, 81, 81, 81, (byte) 240, 90};
        double[] avg = ImageProcessing.decodeYUV420SPtoAvg(red, 2, 2);
        // High V and low U over mid luma must give a strongly red average.
        assertTrue(avg[0] > 200 && avg[1] < 20 && avg[2] < 20);
    }
}
