/*
 * Finds a USB serial device for native code and ends the search almost at once. start checks
 * UsbSerialManager for a compatible device and reports at most one device to the native pointer.
 * It then schedules stop on a shared executor. stop and the timeout both end in
 * onDiscoveryFinished, which calls the native finish callback and zeroes the pointer.
 */
package com.dalnozo.usbserial;

import android.content.Context;

import com.dalnozo.logger.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SerialDiscovery {

    /**
     * One single-thread scheduler is shared by every instance. It only runs the stop timeout.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    private Context mContext = null;
    /**
     * A value of 0 means no discovery is active. Zeroing it after the finish callback stops a
     * second callback until start sets a new pointer.
     */
    private long m_nNativeDiscoveryPtr = 0L;
    private ScheduledFuture m_discoveryTimeoutTaskFuture = null;

    public SerialDiscovery(Context context) {
        this.mContext = context;
    }

    /**
     * Returns null when UsbSerialManager reports serial as unavailable, so callers must check the
     * result.
     */
    public static SerialDiscovery create(Context context) {
        if (UsbSerialManager.isSerialAvailable(context)) {
            return new SerialDiscovery(context);
        }

        return null;
    }

    public boolean start(long nNativeDiscoveryPtr) {
        Logger.str("Serial discovery start");

        m_nNativeDiscoveryPtr = nNativeDiscoveryPtr;

        UsbSerialManager manager = UsbSerialManager.getInstance(mContext);
        // The device is reported with a fixed name and ID, and only when a nonzero pointer was
        // passed.
        if (manager.hasCompatibleDevice()) {
           if (m_nNativeDiscoveryPtr != 0L) {
               onDeviceFound(m_nNativeDiscoveryPtr, "Accutorr 3 Serial", "tty1");
           }
        }

        // Drops any timeout left over from an earlier start before a new one is scheduled.
        cancelTimeoutTask();
        // The stop runs 1 ms later on the executor thread, so discovery ends right after the
        // device check above.
        m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }, 1, TimeUnit.MILLISECONDS);
        return true;
    }

    public void stop() {
        Logger.str("Serial discovery stop");
        onDiscoveryFinished();
    }

    // Synchronized, so a stop from the caller and one from the timeout task cannot both pass the
    // pointer check.
    private synchronized void onDiscoveryFinished() {

        Logger.str("Serial discovery finished");

        // Cancelling here keeps a pending timeout from running a second stop after a direct stop.
        cancelTimeoutTask();

        if (m_nNativeDiscoveryPtr != 0L)
            onDiscoveryFinished(m_nNativeDiscoveryPtr);

        m_nNativeDiscoveryPtr = 0L;
    }

    private synchronized void cancelTimeoutTask() {
        if (m_discoveryTimeoutTaskFuture != null) {
            m_discoveryTimeoutTaskFuture.cancel(false);
            m_discoveryTimeoutTaskFuture = null;
            executor.purge();
        }
    }

    public static native void onDeviceFound(long nNativeDiscoveryPtr, String strDeviceName, String strDeviceID);
    public static native void onDiscoveryFinished(long nNativeDiscoveryPtr);
}
