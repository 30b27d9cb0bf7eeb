/*
 * Robolectric tests of HealthService and StepCounterBackgroundService, checked through two kinds
 * of evidence: calls recorded by Engine under names such as "HealthService.onSensorData", and the
 * platform state Robolectric shadows expose, namely pending jobs, foreground notifications,
 * started activities, sensor listeners and alarms. Before each test, setUp clears the static
 * HealthService.m_SensorManager and adds a shadow step counter. After each test, tearDown destroys
 * whatever ServiceController is left in service and resets Engine. Work that lands on other
 * threads is awaited by polling. Job tests instead advance the job's own HandlerThread looper,
 * which they reach by reflection.
 */
package com.ralnovio.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.dalnozo.bluetooth.BtMan;

import engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HealthServiceTest {
    private final HealthApp app = (HealthApp) RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private Sensor stepCounter;
    /**
     * Tests keep their controller here so tearDown can destroy it; a test that destroys the
     * service itself sets this to null so tearDown does not destroy it twice.
     */
    private ServiceController<HealthService> service;

    @Before
    public void setUp() {
        // The static field outlives a single test while each test gets a fresh application, so
        // clearing it stops a value left by an earlier test from carrying over.
        HealthService.m_SensorManager = null;
        // The shadow SensorManager lists no sensors until one is added, so without this the
        // service would find no step counter.
        stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepCounter);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        // Clears the calls and answers Engine holds, so one test's recorded calls and configured
        // replies do not reach the next.
        Engine.reset();
    }

    /**
     * Polls every 10 ms, at most 300 times (about 3 s), until Engine has a call of that name; on
     * timeout it returns quietly and the caller's next assertion is what fails.
     */
    private static void waitFor(String call) throws InterruptedException {
        for (int i = 0; i < 300 && Engine.last(call) == null; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Linear search of the pending jobs; null means no job with that id is scheduled, which is how
     * tests check a cancellation.
     */
    private JobInfo job(int id) {
        for (JobInfo info : jobs.getAllPendingJobs()) {
            if (info.getId() == id) {
                return info;
            }
        }
        return null;
    }

    @Test
    public void startCommandsSetTimerAndStopEndsOnlyTheWatchdog() {
        service = Robolectric.buildService(HealthService.class).create();
        // A null intent is what Android passes when it restarts a sticky service.
        assertEquals(android.app.Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
        service.get().onStartCommand(new Intent(HealthService.ACTION_RESTART), 0, 2);
        service.get().onStartCommand(new Intent(HealthService.ACTION_STOP), 0, 3);
        // Of the three commands only two record a timer call, and the last one sets 5000.
        assertEquals(2, Engine.calls("HealthService.setMinTimerIntervalInBG").size());
        assertArrayEquals(new Object[]{5000}, Engine.last("HealthService.setMinTimerIntervalInBG").args);

        service.destroy();
        service = null;
        // The stop call is only required to be recorded by the time destroy has returned.
        assertNotNull(Engine.last("HealthService.stopHealthService"));
    }

    @Test
    public void watchdogBringsActivityBackInKioskMode() throws Exception {
        // Reporting the app's own process as IMPORTANCE_CACHED makes it look backgrounded to the
        // watchdog.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        Engine.answer("HealthActivity.isKioskModeActive", true);
        service = Robolectric.buildService(HealthService.class).create().startCommand(0, 1);
        Intent started = null;
        // The relaunch is not yet recorded when startCommand returns, so this polls for up to
        // about 3 s; if it never arrives, started stays null and the next assertion throws
        // NullPointerException.
        for (int i = 0; i < 300 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(HealthActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void foregroundFollowsEngine() {
        Engine.answer("HealthService.areBackgroundOperationsEnabled", true);
        Engine.answer("HealthService.getDefaultNotificationJSON", "{\"title\":\"Diary\",\"channelId\":\"c\"}");
        Engine.answer("HealthService.shouldIgnoreBatteryOptimization", true);
        service = Robolectric.buildService(HealthService.class).create();
        HealthService s = service.get();
        // Creating the service alone puts it in the foreground with id 1, titled from the default
        // notification JSON.
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("Diary", shadowOf(s).getLastForegroundNotification().extras.getString("android.title"));
        // Requested because shouldIgnoreBatteryOptimization was answered true.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());

        // The state reads 1 with only the default notification and 2 while an extra foreground
        // activity is shown.
        assertEquals(1, s.GetServiceState());
        s.AddForegroundActivity("{\"id\":7,\"title\":\"Measuring\",\"channelId\":\"c\"}");
        assertEquals(7, shadowOf(s).getLastForegroundNotificationId());
        assertEquals(2, s.GetServiceState());
        s.RemoveForegroundActivity();
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());

        // With background operations off, the JSON without an id still leaves id 1. Removing the
        // activity then takes the service out of the foreground entirely, yet the state reads 1.
        Engine.answer("HealthService.areBackgroundOperationsEnabled", false);
        s.AddForegroundActivity("{\"title\":\"Measuring\",\"channelId\":\"c\"}");
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        s.RemoveForegroundActivity();
        assertTrue(shadowOf(s).isForegroundStopped());
        assertEquals(1, s.GetServiceState());
    }

    @Test
    public void liveStepCounterSendsRecordsAndCancelsJobs() throws Exception {
        service = Robolectric.buildService(HealthService.class).create();
        HealthService s = service.get();
        // With live set to false, two periodic jobs stand in for a listener: the sensor job every
        // 15 minutes and the internet job every hour on any network.
        s.RegisterSensor("AndroidStepCounter", false);
        assertEquals(TimeUnit.MINUTES.toMillis(15), job(HealthService.JOB_ID_SENSOR).getIntervalMillis());
        assertEquals(TimeUnit.HOURS.toMillis(1), job(HealthService.JOB_ID_INTERNET).getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job(HealthService.JOB_ID_INTERNET).getNetworkType());

        // Going live cancels both jobs.
        s.RegisterSensor("AndroidStepCounter", true);
        assertNull(job(HealthService.JOB_ID_SENSOR));
        assertNull(job(HealthService.JOB_ID_INTERNET));
        // Timestamp 5,000,000,000 ns becomes 5000 ms in the record.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(stepCounter).setValues(new float[]{1234}).setTimestamp(5_000_000_000L).build());
        // The record reaches Engine off the test thread, hence the wait.
        waitFor("HealthService.onSensorData");
        Engine.Call data = Engine.last("HealthService.onSensorData");
        // The record is a 2-byte char, a 4-byte int and an 8-byte long in ByteBuffer's default
        // big-endian order: 2 + 4 + 8 = 14, the length passed as the second argument.
        ByteBuffer record = ByteBuffer.wrap((byte[]) data.arg(0));
        assertEquals(14, data.arg(1));
        // false marks a live reading; the sensor job passes true instead.
        assertEquals(false, data.arg(2));
        assertEquals('P', record.getChar());
        assertEquals(1234, record.getInt());
        assertEquals(5000L, record.getLong());

        s.UnregisterSensor("AndroidStepCounter");
        assertFalse(shadowOf(sensors).hasListener(sensorListener(s)));
        s.UnregisterSensors();
        s.RegisterSensor("Thermometer", true);
        // Registering an unrecognised name live leaves no job pending.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    /**
     * Reads the private field by name, so renaming m_SensorListener breaks this helper.
     */
    private static android.hardware.SensorEventListener sensorListener(HealthService s) throws Exception {
        java.lang.reflect.Field f = HealthService.class.getDeclaredField("m_SensorListener");
        f.setAccessible(true);
        return (android.hardware.SensorEventListener) f.get(s);
    }

    @Test
    public void googleFitJobIsScheduledOrCancelled() {
        service = Robolectric.buildService(HealthService.class).create();
        // A non-live Google Fit counter schedules an hourly job that StepCounterBackgroundService
        // runs.
        service.get().RegisterSensor("GoogleFitStepCounter", false);
        JobInfo fit = job(HealthService.JOB_ID_GOOGLE_FIT);
        assertEquals(TimeUnit.HOURS.toMillis(1), fit.getIntervalMillis());
        assertEquals(StepCounterBackgroundService.class.getName(), fit.getService().getClassName());
        service.get().RegisterSensor("GoogleFitStepCounter", true);
        assertNull(job(HealthService.JOB_ID_GOOGLE_FIT));
    }

    private static JobParameters params(int jobId) {
        // Only the job id is meaningful to these tests; every other argument is null, empty or
        // false.
        return new JobParameters(null, "", jobId, null, null, null, 0, false, false, false, null, null, null);
    }

    @Test
    public void sensorJobForwardsFirstReadingOnly() {
        StepCounterBackgroundService job = Robolectric.buildService(StepCounterBackgroundService.class).create().get();
        // true tells the scheduler the job is still working after onStartJob returns.
        assertTrue(job.onStartJob(params(HealthService.JOB_ID_SENSOR)));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(stepCounter).setValues(new float[]{10}).setTimestamp(1_000_000L).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(stepCounter).setValues(new float[]{11}).setTimestamp(2_000_000L).build());
        // A single recorded call shows the second reading (11) was dropped.
        assertEquals(1, Engine.calls("HealthService.onSensorData").size());
        assertEquals(true, Engine.last("HealthService.onSensorData").arg(2));
        assertTrue(shadowOf(job).getIsJobFinished());
        // After the first reading the job has both finished and stopped listening.
        assertFalse(shadowOf(sensors).hasListener(job));
    }

    @Test
    public void networkJobConnectsSendsAndFinishes() throws Exception {
        StepCounterBackgroundService job = Robolectric.buildService(StepCounterBackgroundService.class).create().get();
        // forceConnect is recorded at once, before the looper is advanced.
        job.onStartJob(params(HealthService.JOB_ID_INTERNET));
        assertNotNull(Engine.last("StepCounterBackgroundService.forceConnect"));
        Looper jobLooper = handlerLooper(job);
        // Advancing the job's looper clock by 5 s runs the delayed send, but the job is not
        // finished yet.
        shadowOf(jobLooper).idleFor(5, TimeUnit.SECONDS);
        assertNotNull(Engine.last("StepCounterBackgroundService.forceDisconnectAndSend"));
        assertFalse(shadowOf(job).getIsJobFinished());
        // At 20 s in total the job has finished.
        shadowOf(jobLooper).idleFor(15, TimeUnit.SECONDS);
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void stoppedJobDropsPendingWorkAndAsksForReschedule() throws Exception {
        StepCounterBackgroundService job = Robolectric.buildService(StepCounterBackgroundService.class).create().get();
        job.onStartJob(params(HealthService.JOB_ID_GOOGLE_FIT));
        // Returning true asks the scheduler to run the job again later.
        assertTrue(job.onStopJob(params(HealthService.JOB_ID_GOOGLE_FIT)));
        assertNotNull(Engine.last("StepCounterBackgroundService.forceDisconnect"));
        // Even 30 s of looper time brings no send, so stopping removed the queued work.
        shadowOf(handlerLooper(job)).idleFor(30, TimeUnit.SECONDS);
        assertNull(Engine.last("StepCounterBackgroundService.forceDisconnectAndSend"));
        assertFalse(shadowOf(sensors).hasListener(job));
    }

    /**
     * Reads the private mHandlerThread by name, so the job's delayed steps can be run by idling
     * its looper.
     */
    private static Looper handlerLooper(StepCounterBackgroundService job) throws Exception {
        java.lang.reflect.Field f = StepCounterBackgroundService.class.getDeclaredField("mHandlerThread");
        f.setAccessible(true);
        return ((android.os.HandlerThread) f.get(job)).getLooper();
    }

    @Test
    public void postAlarmReplacesItsWakeUp() {
        // postAlarm is static, so no service is created for this test.
        HealthService.postAlarm(System.currentTimeMillis() + 60000);
        long when = System.currentTimeMillis() + 120000;
        HealthService.postAlarm(when);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // One alarm, set for the second time, shows the second call replaced the first instead of
        // adding to it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(when, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals("alarm", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void boundActivitySetsTimerOnPauseAndResume() {
        // Launch creates a bindable HealthService before setting up the activity; idling the main
        // looper lets the binding complete.
        ActivityController<HealthActivity> controller = Launch.activity(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        // Pausing the bound activity sets the background timer to 60000, and resuming sets it back
        // to 5000.
        assertArrayEquals(new Object[]{60000}, Engine.last("HealthService.setMinTimerIntervalInBG").args);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{5000}, Engine.last("HealthService.setMinTimerIntervalInBG").args);

        Object transfer = new Object();
        // While this Bluetooth activity is registered, pausing leaves the last interval at 5000.
        BtMan.registerBtActivity(transfer);
        controller.pause();
        BtMan.unregisterBtActivity(transfer);
        assertArrayEquals(new Object[]{5000}, Engine.last("HealthService.setMinTimerIntervalInBG").args);

        // every resume after a successful start may start the services again
        controller.resume();
        controller.pause();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{5000}, Engine.last("HealthService.setMinTimerIntervalInBG").args);
    }
}
