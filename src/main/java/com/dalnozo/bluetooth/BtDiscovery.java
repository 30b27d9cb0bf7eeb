/*
 * Runs a classic Bluetooth device scan for a native caller and reports found devices and one
 * finished event. start checks permission and adapter, registers this receiver, stores the native
 * pointer and asks BtMan to turn Bluetooth on. Only then does a single-thread executor start
 * discovery and arm a 60-second timeout on a shared scheduler. Broadcasts forward classic-capable
 * devices, cancel the timeout, and end the run. onDiscoveryFinished is the common exit: it
 * unregisters, calls native once under the timeout lock and clears the pointer.
 */
package com.dalnozo.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.dalnozo.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BtDiscovery extends BroadcastReceiver {
    public static native void onDeviceFound(long nPtr, String name, String address, int rssi);
    public static native void onDiscoveryFinished(long nPtr);

    /**
     * Static, so every instance shares its one timer thread. cancelTimeout purges cancelled tasks
     * from its queue.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    // time after the actual task gets scheduled until is aborted and reported as a failure
    private final long DISCOVERY_TIMEOUT_TIME_SEC = 1 * 60;
    private Context m_context;
    /**
     * The value 0 means no native receiver. onDiscoveryFinished clears it, so the native finished
     * callback runs at most once per start.
     */
    private long m_nNativeDiscoveryPtr = 0;
    /**
     * Runs discovery starts on one background thread, in submission order.
     */
    private ExecutorService m_BtDiscoveryExecutor = Executors.newSingleThreadExecutor();
    /**
     * Non-null while a timeout is pending. It is read and cleared under
     * m_discoveryTimeoutTaskLock.
     */
    private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
    private final Object m_discoveryTimeoutTaskLock = new Object();
    private BtDiscoveryErrorMonitor m_errorMonitor  = new BtDiscoveryErrorMonitor();
    private BtMan.Listener m_btManListener = null;

    public BtDiscovery(Context i_context) { m_context = i_context; }

    public static BtDiscovery create(Context context) { return new BtDiscovery(context); }

    public void registerListener() {

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        m_context.registerReceiver(this, filter);
    }

    /**
     * Returns false only for a missing permission or a missing adapter, before anything is
     * registered. true means only that BtMan was asked to turn Bluetooth on, and results arrive
     * later through native callbacks.
     */
    public boolean start(long nNativeDiscoveryPtr, final boolean bForceBluetoothReset)
    {
        Logger.str("BtDiscovery start");
        if (ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.str("BtDiscovery error: ACCESS_COARSE_LOCATION not granted");
            return false;
        }

        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return false;
        }

        BtMan.registerBtActivity(this);
        registerListener();
        // Set before TurnBluetooth, so the turn-on callback finds a non-zero pointer.
        m_nNativeDiscoveryPtr = nNativeDiscoveryPtr;

        m_btManListener = new BtMan.Listener() {
            @Override
            public void onBluetoothTurnedOn() {
                // The listener removes itself first, so a turn-on triggers at most one discovery
                // start.
                BtMan.unregisterListener(this);
                m_BtDiscoveryExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        Logger.str("BtDiscovery: attempting to start discovery");

                        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                        boolean success = false;
                        // If stop already cleared the pointer, this path fails.
                        // onDiscoveryFinished then skips the native call because the pointer is 0.
                        if (btAdapter != null && m_nNativeDiscoveryPtr != 0) {
                            // Cancels a discovery that is already running, so startDiscovery
                            // begins a fresh one.
                            if (btAdapter.isDiscovering())
                                btAdapter.cancelDiscovery();
                            success = btAdapter.startDiscovery();
                        }
                        // Failure still goes through onDiscoveryFinished, so the native side
                        // receives its finished callback.
                        if (success == false) {
                            Logger.str("[E]BtDiscovery: failed to start discovery, btAdapter=" + btAdapter +
                                    ", m_nNativeDiscoveryPtr=" + m_nNativeDiscoveryPtr);
                            onDiscoveryFinished();
                        } else {
                            Logger.str("BtDiscovery: started");
                            m_errorMonitor.onDiscoveryStart();
                            // Drops any earlier pending timeout, so only one timeout is ever
                            // scheduled.
                            cancelTimeout();
                            m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (m_discoveryTimeoutTaskLock) {
                                        // A null here means cancelTimeout won the lock first.
                                        // cancel(false) cannot stop a task that has already begun,
                                        // so this task then does nothing.
                                        if (m_discoveryTimeoutTaskFuture != null) {
                                            m_discoveryTimeoutTaskFuture = null;
                                            Logger.str("[E]BtDiscovery: discovery timed out, "
                                                    + "aborting");

                                            Logger.str("[E]BtDiscovery: if you see this error frequently "
                                                    + "reset bluetooth");
                                            // start's flag chooses which of BtMan's two reset
                                            // calls runs.
                                            if (bForceBluetoothReset)
                                                BtMan.ForceResetBluetooth();
                                            else
                                                BtMan.ResetBluetooth();

                                            // onDiscoveryFinished takes the same lock again. Java
                                            // monitors are reentrant, so this thread does not
                                            // block on itself.
                                            onDiscoveryFinished();
                                        }
                                    }
                                }
                            }, DISCOVERY_TIMEOUT_TIME_SEC, TimeUnit.SECONDS);
                        }
                    }
                });
            };

            @Override
            public void onTimeout() {
                Logger.str("BtDiscovery::BtMan.Listener.onTimeout()");
                BtMan.unregisterListener(this);
                // PerformStop already unregistered the receiver, so the unregister in
                // onDiscoveryFinished throws and only logs.
                PerformStop();
                onDiscoveryFinished();
            };

            @Override
            public void onError() {
                Logger.str("BtDiscovery::BtMan.Listener.onError()");
                BtMan.unregisterListener(this);
                PerformStop();
                onDiscoveryFinished();
            };
        };

        // Discovery itself begins only in onBluetoothTurnedOn. onTimeout and onError end the run
        // instead.
        BtMan.TurnBluetooth(true, false, m_btManListener);

        return true;
    }

    /**
     * This method and the timeout task hold the same lock, so exactly one of them sees a non-null
     * future and acts on it.
     */
    private void cancelTimeout() {
        synchronized(m_discoveryTimeoutTaskLock) {
            if (m_discoveryTimeoutTaskFuture != null) {
                Logger.str("BtDiscovery: canceling timeout task, result = " +
                        m_discoveryTimeoutTaskFuture.cancel(false));
                m_discoveryTimeoutTaskFuture = null;
                executor.purge();
            }
        }
    }

    /**
     * Order matters: the timeout is cancelled first so it cannot fire during teardown. The native
     * caller is notified last.
     */
    public void stop()
    {
        Logger.str("BtDiscovery stop");

        cancelTimeout();
        PerformStop();
        onDiscoveryFinished();
    }

    /**
     * Stops the adapter scan and undoes both registrations made in start. It does not notify
     * native code.
     */
    private void PerformStop()
    {
        Logger.str("BtDiscovery PerformStop()");

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null && btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }

        try {
            // The IllegalArgumentException is thrown when the receiver is not registered, for
            // example when this method runs twice, so it is ignored.
            if (m_context != null) m_context.unregisterReceiver(this);
        }
        catch (IllegalArgumentException illegalArgumentException) {
            // receiver was already unregistered
        }
        catch (Exception exc) {
            Logger.str("BT unregistering receiver exception: " + exc.toString());
        }
        BtMan.unregisterListener(m_btManListener);
        BtMan.unregisterBtActivity(this);
    }

    private void onDeviceFound(BluetoothDevice device, int rssi) {

        if (device == null) {
            Logger.str("BtDiscovery: BT device found: null (ERROR)");
            return;
        }
        String deviceType = "DEVICE_TYPE_CLASSIC";
        boolean isClassicSupported = true;
        // Before API 18, getType does not exist, so every device is treated as classic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final int type = device.getType();
            if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                deviceType = "DEVICE_TYPE_CLASSIC";
            }
            else {
                if (type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    deviceType = "DEVICE_TYPE_DUAL";
                }
                else {
                    if (type == BluetoothDevice.DEVICE_TYPE_LE) {
                        deviceType = "DEVICE_TYPE_LE";
                    }
                    else { deviceType = "DEVICE_TYPE_UNKNOWN"; }
                }
            }
            // DUAL counts as classic. For example, a type of DEVICE_TYPE_LE gives deviceType
            // "DEVICE_TYPE_LE" and isClassicSupported false, so the device is only logged.
            isClassicSupported = type == BluetoothDevice.DEVICE_TYPE_CLASSIC ||
                    type == BluetoothDevice.DEVICE_TYPE_DUAL;
        }
        BluetoothClass classOfDevice = device.getBluetoothClass();
        Logger.str("BtDiscovery: BT device found: " + device.getName() + "(" +
                device.getAddress() + "), CoD: " + (classOfDevice == null ? "null" :
                classOfDevice.toString()) + "; rssi = " + rssi + "; type = " + deviceType);

        // Without a native pointer, a found device is logged but not forwarded.
        if (m_nNativeDiscoveryPtr != 0)
            if (isClassicSupported)
                onDeviceFound(m_nNativeDiscoveryPtr, device.getName(),
                        device.getAddress(), rssi);
            else
                Logger.str("BtDiscovery: BLE device found in Classic scan, ignoring");
    }

    /**
     * stop, failed starts, BtMan errors, the timeout and the finished broadcast all end here, so
     * cleanup and the single native notification live in one place.
     */
    private void onDiscoveryFinished() {
        Logger.str("BtDiscovery finished");
        cancelTimeout();
        try {
            if (m_context != null) m_context.unregisterReceiver(this);
        }
        catch (Exception exc) {
            Logger.str("BtDiscovery unregistering receiver exception: " + exc.toString());
        }

        // Under the timeout's lock, so a stop and the timeout or the finished broadcast cannot both
        // pass the pointer check.
        synchronized (m_discoveryTimeoutTaskLock) {
            if (m_nNativeDiscoveryPtr != 0)
                onDiscoveryFinished(m_nNativeDiscoveryPtr);
            m_nNativeDiscoveryPtr = 0;
        }
        // Runs even when the pointer was already 0.
        BtMan.unregisterBtActivity(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.str("BtDiscovery::onReceive action = \"" + action + "\"");
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // A found device proves discovery is running, so the pending timeout is dropped.
            cancelTimeout();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // RSSI is 0 when the broadcast has no RSSI extra.
            int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);

            onDeviceFound(device, rssi);
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            m_errorMonitor.onDiscoveryFinished();
            onDiscoveryFinished();
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            Logger.str("BtDiscovery: actually started");
            // After the started broadcast, no timeout remains. The 60-second limit therefore
            // covers only the wait for discovery to actually start, and the finished broadcast
            // ends the run after that.
            cancelTimeout();
        }
    }
}
