/*
 * Reads the device's built-in heart-rate sensor through SensorManager. init must run first: it
 * finds the sensor and reports whether it can be used or needs BODY_SENSORS. connect then
 * registers for readings, and each reading's first event value is forwarded to the Listener.
 * disconnect stops the readings.
 */
package com.dalnozo.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.core.app.ActivityCompat;

import com.dalnozo.logger.Logger;

/**
 * The device's own heart-rate sensor.
 */
public class SamsungHRM implements SensorEventListener {
    public enum Status {
        Available, PermissionRequired, NotAvailable
    }

    public interface Listener {
        void onNewData(double newDataAvg);
    }

    private SensorManager m_sensorManager = null;
    private Sensor m_sensor = null;
    private Listener m_listener = null;

    /**
     * A missing sensor gives NotAvailable even without permission, because that check comes first,
     * so callers are not sent to request a permission that cannot help.
     */
    public Status init(Context context) {
        m_sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        m_sensor = m_sensorManager == null ? null : m_sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
        if (m_sensor == null) {
            return Status.NotAvailable;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
            return Status.PermissionRequired;
        }
        return Status.Available;
    }

    /**
     * Valid only after init returned Available; before init the sensor manager is null and this
     * call throws.
     */
    public void connect(Listener listener) {
        m_listener = listener;
        m_sensorManager.registerListener(this, m_sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void disconnect() {
        m_sensorManager.unregisterListener(this);
        m_listener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Logger.str("SamsungHRM::onSensorChanged: " + event.values[0]);
        // Copied to a local so a disconnect between the check and the call cannot leave a null
        // listener being called.
        Listener listener = m_listener;
        if (listener != null) {
            listener.onNewData(event.values[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
