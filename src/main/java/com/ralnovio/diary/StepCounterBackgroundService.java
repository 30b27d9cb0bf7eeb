/*
 * Runs the background jobs that HealthService schedules, telling them apart by job ID. The sensor
 * job registers for step-counter events, packs the first reading into the same 14-byte record as
 * the live listener, sends it to native code with fromJob true, then releases the sensor and
 * finishes. The internet and "GoogleFitStepCounter" jobs force a native connection, call
 * forceDisconnectAndSend after 5 seconds and finish after 20, timed on a private handler thread.
 * onStopJob removes the listener, disconnects and drops the pending timers.
 */
package com.ralnovio.diary;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dalnozo.logger.Logger;

import java.nio.ByteBuffer;

public class StepCounterBackgroundService extends JobService implements SensorEventListener {
    /**
     * Holds the parameters of the sensor job only, since that job finishes from onSensorChanged
     * rather than from onStartJob.
     */
    private JobParameters mParameters;
    /**
     * The network job reports completion 20 seconds after starting, 15 seconds after the
     * disconnect-and-send.
     */
    private static final int JOB_FINISHED_NOTIFICATION_DELAY = 20000;

    private static final int DISCONNECT_DELAY = 5000;

    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    /**
     * Set after the first forwarded reading; later events for the same job return at once.
     */
    private boolean mDataReceived = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Delayed callbacks run on this thread instead of the main thread.
        mHandlerThread = new HandlerThread("StepCounterBackground thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // quit discards any pending delayed callbacks along with the looper.
        mHandlerThread.quit();
        super.onDestroy();
    }

    static native void forceConnect();

    static native void forceDisconnect();

    static native void forceDisconnectAndSend();

    @Override
    public void onSensorChanged(SensorEvent event) {
        // only the first reading of this job is forwarded
        if (mDataReceived) return;

        Logger.str("StepCounterBackgroundService::onSensorChanged()");
        Logger.str("Sensor = " + event.sensor + "; value = " + event.values[0] + "; timestamp = " + event.timestamp);

        // Same 2 + 4 + 8 = 14-byte big-endian layout as HealthService.SensorListener.send, but
        // written and delivered synchronously here.
        ByteBuffer byteBuffer = ByteBuffer.allocate(Character.SIZE / 8 + Integer.SIZE / 8 + Long.SIZE / 8);

        byteBuffer.putChar('P')
                .putInt((int) event.values[0])
                .putLong(event.timestamp / 1000000L);

        HealthService.onSensorData(byteBuffer.array(), byteBuffer.array().length, true);

        mDataReceived = true;
        // The sensor is released with the job. Passing false means no failure reschedule is
        // requested; the periodic schedule continues.
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        jobFinished(mParameters, false);

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // restore the application if the job was started without HealthApp
        if (!(getApplication() instanceof HealthApp)) {
            Log.d("health", "HealthActivity.onCreate: !(getApplication() instanceof HealthApp)");
            HealthApp.restoreHealthApp(getApplication());
        }

        // A null or empty action never reaches this point, because the early return above comes
        // first.
        Logger.str("StepCounterBackgroundService::onStartJob(" + params.getJobId() + ")");

        if (params.getJobId() == HealthService.JOB_ID_SENSOR) {
            // Kept for the sensor job alone, which finishes from onSensorChanged; each one forwards
            // its own first reading.
            mParameters = params;
            mDataReceived = false;
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (null != sensorManager) {
                try {
                    // A listener registered without a Handler receives callbacks on the main
                    // thread.
                    sensorManager.registerListener(this,
                            sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER),
                            SensorManager.SENSOR_DELAY_FASTEST);
                } catch (IllegalStateException e) {
                    Logger.err("InvalidStateException");
                }
            }
        } else if (params.getJobId() == HealthService.JOB_ID_INTERNET ||
                params.getJobId() == HealthService.JOB_ID_GOOGLE_FIT) {
            // Both network-based job IDs run the same connect, send and finish sequence.
            forceConnect();

            // finish the server transfer after few seconds, to give the messages time to be sent
            mHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            forceDisconnectAndSend();
                        }
                    },
                    DISCONNECT_DELAY);

            // call jobFinished() on clean shutdown
            mHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            jobFinished(params, false);
                        }
                    },
                    JOB_FINISHED_NOTIFICATION_DELAY);
        }

        // Returning true tells JobScheduler the work continues asynchronously, so the job stays
        // active until jobFinished or onStopJob.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.str("StepCounterBackgroundService::onStopJob()");

        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (null != sensorManager) {
            // Stops sensor delivery so onSensorChanged cannot finish a job that has already been
            // stopped.
            sensorManager.unregisterListener(this);
        }

        if (mHandler != null) {
            // Disconnects, then removes the delayed send and finish callbacks so they cannot run
            // after the stop.
            forceDisconnect();
            mHandler.removeCallbacksAndMessages(null);
        }

        // give the stopJob call some time to execute
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning true asks JobScheduler to reschedule the interrupted job.
        return true;
    }
}
