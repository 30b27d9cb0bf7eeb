/*
 * Reports the device's built-in sensor sources to a native discovery object through onDeviceFound,
 * then signals the end with onDiscoveryFinished. start checks package-manager features, the
 * heart-rate helper and the step-counter helper, and reports each source it finds under a fixed
 * name and address string. The last check is asynchronous, and its callback calls stop, which
 * sends the finish notice and clears the native handle. The static isStepCounterAvailable lets
 * callers test for a step counter before creating an instance.
 */
package com.dalnozo.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dalnozo.logger.Logger;
import com.dalnozo.logger.Utils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Internal discovery is the class for discovering the device's internal sensors.
 */
public class InternalDiscovery {

    private Context mContext = null;
    /**
     * Pending timeout task, if any; stop cancels it and purges the shared executor while holding
     * m_DiscoveryTimeoutTaskLock.
     */
    private ScheduledFuture m_DiscoveryTimeoutTaskFuture = null;
    private final Object m_DiscoveryTimeoutTaskLock = new Object();
    //
    // Scheduler for the discovery timeout task
    //
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /**
     * Native handle given to start; zero means no discovery is running, and stop then sends
     * nothing.
     */
    private long m_nNativeDiscovery = 0;

    private GoogleFitStepCounter m_stepCounter;

    private boolean m_bSsensorExtensionInitialized = false;

    public static InternalDiscovery create(Context context) {
        return new InternalDiscovery(context);
    }

    public static boolean isInternalAvailable() {
        return true;
    }

    /**
     * With useGoogleStepCounter set, Play services count as available unless they are reported
     * missing, invalid or disabled, so a state such as a required update still returns true.
     * Without it, the device's step-counter sensor feature decides.
     */
    public static boolean isStepCounterAvailable(Context context, boolean useGoogleStepCounter) {
        if (useGoogleStepCounter) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(context);
            return result != ConnectionResult.SERVICE_MISSING
                    && result != ConnectionResult.SERVICE_INVALID
                    && result != ConnectionResult.SERVICE_DISABLED;
        } else {
            PackageManager pm = context.getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
        }
    }

    public InternalDiscovery(Context context) {
        Logger.str("InternalDiscovery constructor");
        mContext = context;
    }

    /**
     * The device needs both the flash feature and the camera feature for the pulse camera source
     * to be reported.
     */
    private boolean hasCameraWithFlash() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
               && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

    }

    /**
     * The tracker entry is always reported first. The address strings used here are the ones
     * InternalTransport.connect matches to select a sensor. The method returns true in every case,
     * and its results arrive only through the native callbacks.
     */
    public boolean start(long nNativeDiscovery, final boolean bIncludeStepCounter) {
        Logger.str("Internal discovery start");
        m_nNativeDiscovery = nNativeDiscovery;

        // always return FitBit analog device
        onDeviceFound(m_nNativeDiscovery, "Fitbit Activity Tracker","Fitbit Activity Tracker", 0);
        // return native step counter only when it's requested
        if (bIncludeStepCounter && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
            onDeviceFound(m_nNativeDiscovery, "Internal Step Counter", "FF:FF:FF:FF:FF:FF", 0);
            Logger.str("Android step counter exists in system");
        }
        // Return camera pulse sensor input when camera with flash exists in the system
        if (hasCameraWithFlash()) {
            onDeviceFound(m_nNativeDiscovery, "Internal Pulse Camera", "FF:FF:FF:FF:FF:FD", 0);
            Logger.str("Android pulse camera exists in system");
        }

        // The result of init decides whether the heart-rate sensor is reported, a body-sensors
        // permission request is sent to the native side, or nothing happens.
        SamsungHRM samsungHRM = new SamsungHRM();
        switch (samsungHRM.init(mContext)) {
            case Available:
                // return Samsung Galaxy internal HRM sensor when it exists
                onDeviceFound(m_nNativeDiscovery, "Samsung HRM Sensor", "Samsung HRM sensor",0);
                break;

            case PermissionRequired:
                // After the permission request, control falls into default, which only breaks, so
                // the sensor is not reported in this run.
                onPermissionRequired(m_nNativeDiscovery, Utils.REQUEST_BODY_SENSORS);

            default:
                // NotAvailable
                // nothing to do here
                break;
        }
        m_stepCounter = new GoogleFitStepCounter();
        m_stepCounter.isAvailable(mContext, new GoogleFitStepCounter.CompletionListener() {
            public void onResult(boolean success) {
                Logger.str("InternalDiscovery: google fit step counter available = " + success);
                if (success) {
                    // return Google Fit Step Counter when it's available
                    onDeviceFound(m_nNativeDiscovery, "GoogleFit Step Counter","GoogleFit Step Counter", 0);
                }
                // Discovery is reported finished from this callback through stop(), which clears
                // the handle, so a later stop() does not report it again.
                stop();
            }
        });
        return true;
    }

    /**
     * May be called from the asynchronous callback as well as from outside. The lock makes
     * checking and clearing both fields a single step, so the handle is reported finished only
     * once before being zeroed.
     */
    public void stop() {
        synchronized (m_DiscoveryTimeoutTaskLock) {
            Logger.str("Internal discovery stop");

            //cancel discovery timeout task
            if (null != m_DiscoveryTimeoutTaskFuture) {
                // cancel(false) lets a running task finish; purge then removes the cancelled task
                // from the shared executor's queue.
                m_DiscoveryTimeoutTaskFuture.cancel(false);
                m_DiscoveryTimeoutTaskFuture = null;
                executor.purge();
            }

            if (0 != m_nNativeDiscovery) {
                onDiscoveryFinished(m_nNativeDiscovery);
                m_nNativeDiscovery = 0;
            }
        }
    }

    public static native void onDeviceFound(long nNativeHandle, String sDeviceName, String sAddress, int nClass);

    public static native void onDiscoveryFinished(long nNativeHandle);

    public static native void onPermissionRequired(long nNativeHandle, int nRequestCode);
}
