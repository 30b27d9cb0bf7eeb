/*
 * Runs a long-lived Android service that links the native "health" library to platform sensors,
 * job scheduling, alarms and foreground notifications. onCreate sets up native state and a
 * single-thread executor, and enters the foreground with a default notification when native code
 * allows background operations. onStartCommand then passes the tick interval to native code and
 * starts a one-second kiosk watchdog thread. Bound clients reach the instance through LocalBinder
 * to register step-counter sources and swap the foreground notification. Live step readings are
 * packed into a 14-byte record on the executor and handed to native code; background readings come
 * from StepCounterBackgroundService jobs on API 21+ or from a repeating broadcast alarm below
 * that.
 */
package com.ralnovio.diary;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.dalnozo.logger.Logger;
import com.dalnozo.logger.Utils;
import com.dalnozo.network.Network;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class HealthService extends Service {
    /**
     * onStartCommand passes this 5,000 ms value through restartTimer to native code for both the
     * start and the restart action.
     */
    public static final int TICK_INTERVAL_MILLIS_ACTIVE = 5000;
    public static final int TICK_INTERVAL_MILLIS_SUSPENDED = 1 * 60 * 1000;
    public static final String ACTION_START = "com.ralnovio.diary.action.healthservice.START";
    public static final String ACTION_STOP = "com.ralnovio.diary.action.healthservice.STOP";
    public static final String ACTION_RESTART = "com.ralnovio.diary.action.healthservice.RESTART";
    public static final String EXTRA_NOTIFICATION_JSON = "com.ralnovio.diary.extra.healthservice.NOTIFICATION_JSON";
    public static final String ACTION_ALARM = "com.ralnovio.diary.EMPTY_ALARM";
    /**
     * One second between kiosk checks, so a backgrounded app is brought back within about a
     * second.
     */
    private static final long KIOSK_INTERVAL = TimeUnit.SECONDS.toMillis(1);

    /**
     * 900,000 ms (15 minutes) serves as the alarm interval below API 21 and as the sensor job
     * period. Halved and scaled to microseconds, it is also the batching latency of the
     * placeholder listener: 900000 / 2 * 1000 = 450,000,000 µs, about 7.5 minutes.
     */
    static final int INNER_SENSOR_BACKGROUND_UPDATE_RATE = 15 * 60 * 1000;
    private static final int INNER_SENSOR_BACKGROUND_INTERNET_UPDATE_RATE = 60 * 60 * 1000;
    /**
     * The "GoogleFitStepCounter" job runs hourly, and the 30-minute flex lets the system run it
     * anywhere in the last half of each hour.
     */
    private static final int GOOGLE_FIT_STEP_COUNTER_BACKGROUND_UPDATE_RATE = 60 * 60 * 1000;
    private static final int GOOGLE_FIT_STEP_COUNTER_BACKGROUND_UPDATE_FLEX_TIME = 30 * 60 * 1000;

    /**
     * StepCounterBackgroundService branches on these IDs in onStartJob. They must stay distinct,
     * because scheduling a job with an existing ID replaces that job.
     */
    static final int JOB_ID_SENSOR = 1;
    static final int JOB_ID_INTERNET = 2;
    static final int JOB_ID_GOOGLE_FIT = 3;
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static and public, so it is shared by every instance and visible to other classes;
     * RegisterSensor and UnregisterSensor create it lazily.
     */
    public static volatile SensorManager m_SensorManager = null;
    /**
     * Created on the first RegisterSensor call, so it can still be null when UnregisterSensors
     * runs before that.
     */
    private SensorListener m_SensorListener = null;

    /**
     * Only AddForegroundActivity sets this, and only RemoveForegroundActivity clears it, when
     * background operations are off.
     */
    private boolean m_bInForeground = false;

    /**
     * onDestroy releases it only if it is currently held.
     */
    private PowerManager.WakeLock m_wakeLock;
    /**
     * A single worker thread keeps sensor records reaching native code in arrival order. onDestroy
     * shuts it down and nulls it, and from then on SensorListener.send drops readings.
     */
    private ExecutorService m_ServiceCallbackExecutor;

    /**
     * Identifies the one watchdog thread allowed to keep looping. It is volatile because the main
     * thread writes it and the watchdog thread reads it.
     */
    private volatile Thread m_kioskTimer = null;
    private volatile boolean m_bRunning = false;
    /**
     * Set at the end of onCreate and cleared in onDestroy, so it is true only while an instance is
     * live.
     */
    private static boolean m_bCreated = false;

    private final IBinder mBinder = new LocalBinder();

    static {
        // Class loading runs this once per process, so the library is loaded before any native
        // method below can be called.
        Log.d("health", "com.ralnovio.diary.HealthService.static");
        System.loadLibrary("health");
    }

    /**
     * Every bind returns the same LocalBinder, which hands in-process clients this instance.
     */
    @Override
    public IBinder onBind(Intent i) {
        Logger.str("HealthService::onBind()");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.str("HealthService::onUnbind()");
        return super.onUnbind(intent);
    }

    /**
     * onCreate calls this before any other native query, so the battery and background-operation
     * checks see initialised native state.
     */
    private static native void initHealthService(Context context);

    private static native void stopHealthService();

    private static native void setMinTimerIntervalInBG(int intervalMillis);

    /**
     * Takes the 14-byte char-int-long record. fromJob is false when the record comes from the live
     * listener and true when it comes from StepCounterBackgroundService.
     */
    static native void onSensorData(byte[] data, int size, boolean fromJob);

    private static native void onNotificationAction(int actionId, String jsonData);

    private static native String getDefaultNotificationJSON();

    private static native boolean shouldIgnoreBatteryOptimization();

    /**
     * Package-visible so SystemEventReceiver can decide whether startForegroundService may be
     * used.
     */
    static native boolean areBackgroundOperationsEnabled();

    @Override
    public void onCreate() {
        // This only logs. Unlike the job service and the receiver, no HealthApp restore is
        // attempted here.
        if (!(getApplication() instanceof HealthApp)) {
            Log.d("health", "com.ralnovio.diary.onCreate: !(getApplication() instanceof HealthApp)");
        }

        Logger.str("HealthService::onCreate()");

        initHealthService(this);

        if (m_ServiceCallbackExecutor == null) {
            m_ServiceCallbackExecutor = Executors.newSingleThreadExecutor();
        }

        // Native code decides whether the user is asked for a battery-optimization exemption.
        if (shouldIgnoreBatteryOptimization()) {
            ignoreBatteryOptimizations();
        }

        // The service enters the foreground only when native code enables background operations;
        // otherwise it stays a background service. m_bInForeground is not changed in either case.
        if (areBackgroundOperationsEnabled()) {
            startForeground(NOTIFICATION_ID, buildDefaultNotification());
            Utils.setAreBackgroundOperationsEnabled(true);
        }

        m_bCreated = true;
    }

    /**
     * Does nothing below API 23. On newer versions it opens the system dialog that asks the user
     * to exempt this package, unless the package is already exempt.
     */
    private void ignoreBatteryOptimizations() {
        // begin battery optimization code (android 6+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.str("begin battery optimization code (android 6+)");

            PowerManager pm =
                    (PowerManager) getSystemService(POWER_SERVICE);

            if (null != pm) {
                String packageName = getPackageName();

                Logger.str("package name = " + ((packageName != null) ? packageName : "<null>"));

                if (null != packageName) {
                    Intent intent = new Intent();

                    if (pm.isIgnoringBatteryOptimizations(packageName)) {
                        // Already ignoring battery optimizations
                        Logger.str("already ignoring battery optimizations");
                    } else {
                        Logger.str("REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                        // Needed because startActivity is called from a service context, which has
                        // no task to join.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                    }
                }
            }

            Logger.str("end battery optimization code (android 6+)");
        }
    }

    @Override
    public void onDestroy() {
        Logger.str("HealthService onDestroy");

        // Native code is stopped first, then the live listener is removed so no new readings are
        // queued for the executor.
        stopHealthService();
        UnregisterSensors();

        stopForeground(true);

        // terminate the threadpool
        if (m_ServiceCallbackExecutor != null) {
            // shutdownNow discards queued sensor records instead of delivering them.
            m_ServiceCallbackExecutor.shutdownNow();
            m_ServiceCallbackExecutor = null;
        }

        if (m_wakeLock != null && m_wakeLock.isHeld()) {
            m_wakeLock.release();
        }

        // With the flag and the field cleared, the watchdog leaves its loop after its current
        // sleep.
        m_bRunning = false;
        m_kioskTimer = null;

        m_bCreated = false;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.str("HealthService::onStartCommand()");

        final String action;
        final int timeout = TICK_INTERVAL_MILLIS_ACTIVE;

        // A null intent arrives when the system restarts this sticky service, and it is handled
        // the same as ACTION_START.
        if (intent == null) {
            action = null;
        } else {
            action = intent.getAction();
        }

        Logger.str("action = \"" + action + "\"");

        if (action == null || ACTION_START.equals(action)) {
            restartTimer(timeout);
            startKioskWatchdog();
        } else if (ACTION_STOP.equals(action)) {
            // Stops only the watchdog thread; the service and the native timer keep running.
            m_bRunning = false;
            m_kioskTimer = null;
        } else if (ACTION_RESTART.equals(action)) {
            restartTimer(timeout);
            startKioskWatchdog();
        }

        // START_STICKY makes the system recreate the service after killing it, redelivering
        // onStartCommand with a null intent.
        return Service.START_STICKY;
    }

    private Notification buildDefaultNotification() {
        String json = getDefaultNotificationJSON();
        return Network.buildNotification(this, json);
    }

    /**
     * Only forwards the interval to native code; nothing is rescheduled on the Java side.
     */
    public void restartTimer(final int timeout) {
        setMinTimerIntervalInBG(timeout);
    }

    /**
     * Removes m_SensorListener from every sensor. The anonymous placeholder listener registered in
     * RegisterSensor is a separate object and stays registered.
     */
    public void UnregisterSensors() {
        Logger.str("UnregisterSensors");

        if (null != m_SensorManager) {
            m_SensorManager.unregisterListener(m_SensorListener);
        }
    }

    /**
     * "AndroidStepCounter" from the UI registers the live listener and cancels background polling;
     * otherwise it registers a batching placeholder and starts polling. "GoogleFitStepCounter" on
     * API 21+ cancels its job when fromUI is true and schedules it otherwise. Any other identifier
     * is only logged.
     */
    public void RegisterSensor(final String identifier, final boolean fromUI) {
        Logger.str("RegisterSensor: " + identifier + " " + fromUI);

        if (m_SensorManager == null) m_SensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (m_SensorListener == null) m_SensorListener = new SensorListener();

        // Without a sensor service nothing happens, including the job branch below.
        if (m_SensorManager == null) return;

        if (identifier.equals("AndroidStepCounter")) {
            Logger.str("really Register");

            if (fromUI) {
                Sensor sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                // The last argument is the maximum report latency in microseconds, so 1000 asks
                // for near-immediate delivery while the UI is showing.
                m_SensorManager.registerListener(m_SensorListener, sensor, SensorManager.SENSOR_DELAY_UI, 1000);
                // Background jobs are cancelled so the UI path alone delivers readings.
                stopBackgroundStepCounterPolling(identifier);
            } else {
                if (null != m_SensorListener) {
                    // Removes the live listener so step events no longer reach native code through
                    // SensorListener.send.
                    m_SensorManager.unregisterListener(m_SensorListener);
                }
                Sensor sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                // This empty listener only keeps the step sensor registered with batching, its
                // report latency (in microseconds) half the background period. Real background
                // readings come from the jobs or the alarm scheduled next.
                m_SensorManager.registerListener(new SensorEventListener() {
                                                     @Override
                                                     public void onSensorChanged(SensorEvent event) {
                                                     }

                                                     @Override
                                                     public void onAccuracyChanged(Sensor sensor, int accuracy) {
                                                     }
                                                 }, sensor, SensorManager.SENSOR_DELAY_NORMAL,
                        INNER_SENSOR_BACKGROUND_UPDATE_RATE / 2 * 1000);
                // Starts polling after the placeholder is registered, so background readings come
                // from the jobs or the alarm.
                startBackgroundStepCounterPolling(identifier);
            }
        } else if (identifier.equals("GoogleFitStepCounter")
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {   // for all API21+ devices
            JobScheduler jobScheduler =
                    (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            if (null != jobScheduler) {
                if (!fromUI) {
                    JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_GOOGLE_FIT,
                            new ComponentName(this, StepCounterBackgroundService.class));
                    builder.setPeriodic(GOOGLE_FIT_STEP_COUNTER_BACKGROUND_UPDATE_RATE,
                            GOOGLE_FIT_STEP_COUNTER_BACKGROUND_UPDATE_FLEX_TIME);
                    // A persisted job survives a reboot.
                    builder.setPersisted(true);
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // setRequiresBatteryNotLow exists only from API 26, hence the version
                        // check.
                        builder.setRequiresBatteryNotLow(true);
                    }
                    // Scheduling with JOB_ID_GOOGLE_FIT replaces any earlier job with that ID, so
                    // repeated calls do not stack.
                    jobScheduler.schedule(builder.build());
                } else {
                    jobScheduler.cancel(JOB_ID_GOOGLE_FIT);
                }
            }
        } else {
            Logger.str("unknown device");
        }
    }

    /**
     * Only "AndroidStepCounter" has an effect: the live listener is removed from the step sensor
     * and background polling is cancelled. The placeholder listener stays registered.
     */
    public void UnregisterSensor(final String identifier) {
        Logger.str("UnregisterSensor:" + identifier);

        if (m_SensorManager == null) m_SensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        if (m_SensorManager == null) return;

        if (identifier.equals("AndroidStepCounter")) {
            Sensor sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            m_SensorManager.unregisterListener(m_SensorListener, sensor);
            stopBackgroundStepCounterPolling(identifier);
        }
    }

    /**
     * The identifier is not used. Below API 21 the alarm is cancelled, which works only because
     * the PendingIntent matches the one built in startBackgroundStepCounterPolling (same receiver,
     * action and request code 0). On API 21+ the sensor job and the internet job are both
     * cancelled.
     */
    public void stopBackgroundStepCounterPolling(final String identifier) {
        Logger.str("HealthService::stopBackgroundStepCounterPolling");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

            Intent intent = new Intent(this, BackgroundSensorAlarmReceiver.class);
            intent.setAction("com.dalnozo.UPDATE_SENSOR");
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

            if (null != alarm) {
                alarm.cancel(sender);
            }
        } else {    // for all API21+ devices
            JobScheduler jobScheduler =
                    (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            if (null != jobScheduler) {
                jobScheduler.cancel(JOB_ID_SENSOR);
                jobScheduler.cancel(JOB_ID_INTERNET);
            }
        }
    }

    public void startBackgroundStepCounterPolling(final String identifier) {
        Logger.str("HealthService::startBackgroundStepCounterPolling");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

            Intent intent = new Intent(this, BackgroundSensorAlarmReceiver.class);
            intent.setAction("com.dalnozo.UPDATE_SENSOR");
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

            if (null != alarm) {
                // Clears any earlier schedule for this PendingIntent before setting the new one.
                alarm.cancel(sender);

                // schedule for every INNER_SENSOR_BACKGROUND_UPDATE_RATE
                alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + INNER_SENSOR_BACKGROUND_UPDATE_RATE,
                        INNER_SENSOR_BACKGROUND_UPDATE_RATE, sender);
            }
        } else {    // for all API21+ devices
            JobScheduler jobScheduler =
                    (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            if (null != jobScheduler) {
                // stepcounter sensors are not checked very often, so they can also work offline
                JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_SENSOR,       // job identifier
                        new ComponentName(this, StepCounterBackgroundService.class));
                // 15 minutes is also the shortest periodic interval JobScheduler allows on newer
                // Android versions.
                builder.setPeriodic(INNER_SENSOR_BACKGROUND_UPDATE_RATE);
                builder.setPersisted(true);     // will restart when the Android is rebooted
                jobScheduler.schedule(builder.build());

                // start separate background service for data transmission that requires network
                builder = new JobInfo.Builder(JOB_ID_INTERNET,       // job identifier
                        new ComponentName(this, StepCounterBackgroundService.class));
                // The hourly network job targets the same service as the sensor job; onStartJob
                // tells the two apart by job ID.
                builder.setPeriodic(INNER_SENSOR_BACKGROUND_INTERNET_UPDATE_RATE);
                builder.setPersisted(true);     // will restart when the Android is rebooted
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setRequiresBatteryNotLow(true);
                }
                jobScheduler.schedule(builder.build());
            }
        }
    }

    // 2 = foreground, 1 = background
    public int GetServiceState() {
        if (m_bInForeground) return 2;
        else return 1;
    }

    /**
     * Builds the notification from the caller's JSON and takes its ID from
     * Network.getNotificationID, which is also given NOTIFICATION_ID.
     */
    public void AddForegroundActivity(String json) {
        Logger.str("HealthService::AddForegroundActivity()");

        Notification notification = Network.buildNotification(this, json);
        int notificationID = Network.getNotificationID(json, NOTIFICATION_ID);
        startForeground(notificationID, notification);
        m_bInForeground = true;
    }

    /**
     * With background operations off, the service leaves the foreground and removes its
     * notification. With them on, it stays in the foreground but shows the default notification
     * under NOTIFICATION_ID, and m_bInForeground is left unchanged.
     */
    public void RemoveForegroundActivity() {
        Logger.str("HealthService::RemoveForegroundActivity()");

        if (!areBackgroundOperationsEnabled()) {
            stopForeground(true);
            m_bInForeground = false;
        } else {
            startForeground(NOTIFICATION_ID, buildDefaultNotification());
        }
    }

    /**
     * Forwards only step-counter events. Linear-acceleration events are ignored silently, and
     * other sensor types are logged.
     */
    class SensorListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_STEP_COUNTER:
                    Logger.str("Sensor = " + event.sensor + "; value = " + event.values[0] + "; timestamp = " + event.timestamp);
                    // values[0] is the cumulative step count since the last reboot, and the
                    // timestamp is in nanoseconds. For example, 123,456,789,000 ns / 1,000,000
                    // gives 123,456 ms. The 'P' tag matches the one used by the background job.
                    send((int) event.values[0], event.timestamp / 1000000L, 'P');
                    break;
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    break;
                default:
                    Logger.str("Unknown sensor change");
                    break;
            }
        }

        /**
         * Moves native delivery off the sensor callback thread. If onDestroy has already nulled
         * the executor, the reading is dropped.
         */
        private void send(final int data, final long time, final char identifier) {
            if (m_ServiceCallbackExecutor != null) {
                m_ServiceCallbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 2 + 4 + 8 = 14 bytes. ByteBuffer defaults to big-endian, so bytes 0–1
                        // hold the char, 2–5 the int and 6–13 the long.
                        ByteBuffer byteBuffer = ByteBuffer.allocate(Character.SIZE / 8 + Integer.SIZE / 8 + Long.SIZE / 8);

                        byteBuffer.putChar(identifier)
                                .putInt(data)
                                .putLong(time);

                        onSensorData(byteBuffer.array(), byteBuffer.array().length, false);
                    }
                });
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Logger.str("SensorListener::onAccuracyChanged");
        }
    }

    /**
     * getService is package-private, so only classes in this package can obtain the service
     * instance.
     */
    public class LocalBinder extends Binder {
        HealthService getService() {
            return HealthService.this;
        }
    }

    //-------------------------------- Kiosk mode --------------------------------

    private void startKioskWatchdog() {
        // The flag is set before the null check, so a start while a watchdog is alive just keeps
        // that thread running.
        m_bRunning = true;

        // A live watchdog is reused rather than joined by a second thread.
        if (m_kioskTimer != null) return;

        m_kioskTimer = new Thread(new Runnable() {
            public void run() {

                // The thread checks first and then sleeps. It keeps looping only while m_bRunning
                // is true and it is still the registered thread, so clearing or replacing
                // m_kioskTimer ends it within about one interval.
                do {
                    handleKioskMode();

                    try {
                        Thread.sleep(KIOSK_INTERVAL);
                    } catch (InterruptedException e) {
                        // An interrupt only logs; the loop condition alone decides whether the
                        // thread exits.
                        Logger.str("Kiosk Thread interrupted: 'HealthService'");
                    }

                } while (m_bRunning && m_kioskTimer == Thread.currentThread());

                // Clearing the field lets the next start create a fresh thread; a thread that was
                // replaced meanwhile leaves the newer one's field alone.
                if (m_kioskTimer == Thread.currentThread())
                    m_kioskTimer = null;
            }
        }, "KioskWatchdogThread");

        m_kioskTimer.start();
    }

    /**
     * Relaunches HealthActivity when kiosk mode is active and no foreground entry of this package
     * is found.
     */
    private void handleKioskMode() {
        if (HealthActivity.isKioskModeActive() && isInBackground()) {
            Logger.str("KioskMode: detected background, restoring");
            restoreApp();
        }
    }

    /**
     * Returns true when this package is not among the active packages. API 21+ uses running
     * processes; older versions use the top task.
     */
    private boolean isInBackground() {
        final List<String> activePackages;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activePackages = getActivePackages();
        } else {
            activePackages = getActivePackagesCompat();
        }

        if (activePackages.contains(getApplicationContext().getPackageName())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * getRunningTasks(1) returns at most the top task, and the package of its top activity becomes
     * the single list entry.
     */
    @SuppressWarnings("deprecation")
    private List<String> getActivePackagesCompat() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);

        final ComponentName componentName = taskInfo.get(0).topActivity;
        final List<String> activePackages = new ArrayList<String>(1);

        activePackages.add(componentName.getPackageName());

        return activePackages;
    }

    /**
     * Gathers every package of each process at foreground importance; a process can host several
     * packages, so its whole pkgList is added.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private List<String> getActivePackages() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final List<String> activePackages = new ArrayList<String>();

        final List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();

        for (final ActivityManager.RunningAppProcessInfo process : processInfos) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                activePackages.addAll(Arrays.asList(process.pkgList));
            }
        }

        return activePackages;
    }

    private void restoreApp() {
        final Intent i = new Intent(HealthService.this, HealthActivity.class);

        // Necessary if launching from a service
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Sets a one-shot wall-clock alarm at when (milliseconds since the epoch) that starts
     * HealthService with the action "alarm", replacing any earlier alarm. onStartCommand has no
     * branch for that action, so firing only creates the service if needed and returns
     * START_STICKY. Exceptions are printed, not rethrown.
     */
    public static void postAlarm(long when) {
        Context c = HealthApp.getInstance();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("alarm");
        intent.setClass(c, HealthService.class);

        // The same intent and request code 0 make cancel and the new alarm target one
        // PendingIntent, so at most one such alarm is pending.
        PendingIntent pending = PendingIntent.getService(c, 0, intent, 0);

        try {
            am.cancel(pending);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // API 23+ uses setExactAndAllowWhileIdle so the alarm also fires during Doze; API
            // 19–22 needs setExact for exact timing; older versions' set is exact already.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, when, pending);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, when, pending);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
