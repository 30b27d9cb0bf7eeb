/*
 * Drives one Bluetooth RFCOMM link for native code: it pairs, connects or adopts an incoming
 * socket, then relays received bytes and reports outcomes through static native callbacks keyed by
 * a listener pointer. The public entry points ask BtMan to switch Bluetooth on. Once it is on,
 * they start a ConnectorThread that bonds, opens a socket and runs the blocking read loop. The
 * socket, its streams and the stop and disconnect flags are volatile fields shared between the
 * caller's thread and that thread, with m_lockObject guarding socket setup and teardown. Outcomes
 * go to native code through onPairResult, onDisconnected or onUnpair, each of which also
 * unregisters this object from BtMan.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.dalnozo.logger.Logger;
import com.dalnozo.logger.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BtRCTransport {
    
    /**
     * Worker for one pairing or connection attempt. With a null address it serves a socket that
     * was already attached instead. For a connection it then blocks reading until the link ends.
     */
    class ConnectorThread extends Thread {
        private final String m_strAddress;
        /**
         * When true, the thread removes any existing bond, bonds again and reports the pair result
         * without opening a socket.
         */
        private final boolean m_bPairOnly;

        public ConnectorThread(String address, boolean bPairOnly) {
            super("ConnectorThread_" + ((address != null) ? address : "Incoming"));
            m_strAddress = address;
            m_bPairOnly = bPairOnly;
        }

        /**
         * Polls every 50 ms until the bond state is BOND_NONE. With N_UNPAIR_TIMEOUT at 15000 ms
         * that is roughly 300 polls before giving up. Returns false for a null device, on
         * stopPairing, or on timeout.
         */
        private boolean unPair(BluetoothDevice device) {
            if (device == null) {
                return false;
            }
            if (m_bStopPairing) {
                return false;
            }
            Logger.str("BTRCTransport::unPair: invoking removeBond, address = " + device.getAddress());
            long endTime = N_UNPAIR_TIMEOUT + System.currentTimeMillis();
            try {
                // removeBond is looked up by reflection. If the call throws, only a log line
                // follows and the loop below still decides the result, so a device that is already
                // unbonded still succeeds.
                Method method = device.getClass().getMethod("removeBond");
                method.invoke(device);
            } catch (Exception ex) {
                Logger.str("BTRCTransport::unPair: remove bond exception, address = " + device.getAddress() + ": " + ex.toString());
            }
            
            while (device.getBondState() != BluetoothDevice.BOND_NONE) {
                if (m_bStopPairing) {
                    Logger.str("BTRCTransport::unPair: pairing cancelled, stop waiting for unPair");
                    return false;
                }
                if (System.currentTimeMillis() > endTime) {
                    Logger.str("BTRCTransport::unPair: timeout");
                    return false;
                }
                SystemClock.sleep(50);
            }
            Logger.str("BTRCTransport::unPair: ok");
            return true;
        }

        /**
         * Makes the device reach BOND_BONDED within N_BOND_TIMEOUT (40000 ms), first removing any
         * existing bond when bUnpair is set. With bUnpair false, an already bonded device still
         * gets the createBond call, but the loop exits on its first check.
         */
        private boolean doPair(BluetoothDevice device, boolean bUnpair) {
            if (device == null) {
                return false;
            }
            
            if (m_bStopPairing) {
                return false;
            }
            
            if (bUnpair) {
                if (device.getBondState() != BluetoothDevice.BOND_NONE) {
                    Logger.str("BTRCTransport::doPair: going to unpair device, address = " + device.getAddress());
                    if (!unPair(device)) {
                        Logger.str("[E]BTRCTransport::doPair: unpair failed, exiting, address = " + device.getAddress());
                        return false;
                    }
                }
            }
            Logger.str("BT before bond loop, address = " + device.getAddress());
            long endTime = N_BOND_TIMEOUT + System.currentTimeMillis();
            try {
                Method method = device.getClass().getMethod("createBond");
                method.invoke(device);
            } catch (Exception ex) {
                Logger.str("[E]BT create bond exception, address = " + device.getAddress() + ": " + ex.toString());
            }
            
            while (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                // A stop request cancels the bond in progress before returning false, so the
                // device is not left mid-bonding.
                if (m_bStopPairing) {
                    try {
                        Method method = device.getClass().getMethod("cancelBondProcess");
                        method.invoke(device);
                    } catch (Exception ex) {
                        Logger.str("BT cancel bond exception: " + ex.toString());
                    }
                    Logger.str("BT bond cancelled");
                    return false;
                }
                if (System.currentTimeMillis() > endTime) {
                    Logger.str("BT bond timeout");
                    return false;
                }
                SystemClock.sleep(50);
            }
            Logger.str("BT bond ok");
            return true;
        }

        /**
         * getUuids may return null when no service records are known; that counts as not
         * advertised.
         */
        private boolean hasGuid(BluetoothDevice device, UUID uuid) {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                for (ParcelUuid uuid2 : uuids) {
                    if (!uuid.equals(uuid2.getUuid())) continue;
                    return true;
                }
            }
            return false;
        }

        private boolean tryConnect(BluetoothDevice device) {
            // Tries insecure then secure RFCOMM_UUID, and only if the device lists MFI_UUID,
            // insecure then secure MFI_UUID. Short-circuiting stops at the first success.
            return doConnect(device, false, RFCOMM_UUID) || doConnect(device, true, RFCOMM_UUID) || hasGuid(device, MFI_UUID) && (doConnect(device, false, MFI_UUID) || doConnect(device, true, MFI_UUID));
        }

        /**
         * Holding m_lockObject keeps attach, cleanup and the locked part of disconnect from
         * swapping the socket while it is created and connected. On success m_socket, m_inStream
         * and m_outStream are set for the read loop; on failure the socket is closed.
         */
        private boolean doConnect(BluetoothDevice device, boolean bSecure, UUID uuid) {
            synchronized (m_lockObject) {
                Logger.str("doConnect, secure: " + bSecure + ", uuid: " + uuid + ", address = " + (device != null ? device.getAddress() : "NULL"));
                if (device == null) {
                    return false;
                }
                // A pending stop or disconnect makes each remaining attempt in the tryConnect
                // chain return false at once.
                if (m_bStopPairing || m_bDisconnecting) {
                    return false;
                }
                try {
                    m_socket = bSecure ? device.createRfcommSocketToServiceRecord(uuid) : device.createInsecureRfcommSocketToServiceRecord(uuid);
                } catch (Exception ex) {
                    Logger.str("BT create socket exception (secure = " + bSecure + ", address = " + device.getAddress() + "): " + ex.toString());
                }
                if (m_socket == null) {
                    return false;
                }
                try {
                    // Blocks until the link is up or fails; a close from disconnect makes it throw
                    // here.
                    m_socket.connect();
                } catch (Exception ex) {
                    Logger.str("BT connect exception, address = " + device.getAddress() + ": " + ex.toString());
                    try {
                        if (m_socket != null) {
                            m_socket.close();
                            m_socket = null;
                        }
                    } catch (Exception closeEx) {
                        Logger.str("BT connect secondary exception on close attempt: " + closeEx.toString());
                    }
                    return false;
                }
                if (m_socket == null) {
                    return false;
                }
                try {
                    m_inStream = m_socket.getInputStream();
                    m_outStream = m_socket.getOutputStream();
                    return true;
                } catch (Exception ex) {
                    Logger.str("BT no streams: " + ex.toString());
                    try {
                        m_socket.close();
                    } catch (Exception closeEx) {
                        Logger.str("BT no streams secondary exception on close attempt: " + closeEx.toString());
                    }
                    return false;
                }
            }
        }

        @Override
        public void run() {
            boolean bConnectStatus;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                Logger.str("[E]BT no adapter");
                disconnect(true);
                return;
            }
            // Without an address the socket was attached from an incoming connection
            if (m_strAddress != null && !m_strAddress.equals("")) {
                bConnectStatus = false;
                BluetoothDevice device = adapter.getRemoteDevice(m_strAddress);
                if (!m_bStopPairing) {
                    // In pair-only mode doPair removes the old bond first and no socket is opened.
                    // Otherwise an existing bond is kept and tryConnect opens the link.
                    if (doPair(device, m_bPairOnly) && (m_bPairOnly || tryConnect(device))) {
                        bConnectStatus = true;
                    }
                    Logger.str("Connection attempt result, address = " + m_strAddress + ": " + bConnectStatus);
                    if (!bConnectStatus) {
                        // A failed attempt waits 500 ms before its result is acted on.
                        SystemClock.sleep(500);
                    }
                }
                // Cleared here whether or not this attempt was cancelled.
                m_bStopPairing = false;
                if (m_bPairOnly) {
                    // Pair-only threads end here: the result goes to native code and the read loop
                    // never runs.
                    onPairResult(bConnectStatus ? Utils.TransportOperationResult.OK : Utils.TransportOperationResult.ERROR);
                    return;
                }
                if (!bConnectStatus) {
                    disconnect(true);
                    return;
                }
            }
            // Reached after a successful connect or for an attached socket. If an attached
            // socket's streams failed, m_inStream is null, so the loop is skipped and
            // disconnect(false) follows without a native disconnect callback.
            onConnected();
            // Reads up to 128 bytes at a time. onRead receives only the count filled: a 20-byte
            // packet gives onRead(buffer, 20), with the rest of the buffer left from earlier
            // reads.
            byte[] bReadBuffer = new byte[128];
            while (m_socket != null && m_inStream != null) {
                try {
                    int nRead = m_inStream.read(bReadBuffer);
                    // The socket has ended
                    if (nRead < 0) throw new java.io.IOException("end of stream");
                    if (nRead == 0) continue;
                    onRead(bReadBuffer, nRead);
                }
                catch (Exception ex) {
                    // A read error during disconnect comes from disconnect closing the socket.
                    // Only the references are cleared, since disconnect itself reports the end.
                    if (m_bDisconnecting) {
                        cleanup();
                        return;
                    }
                    Logger.str("BT read exception, address = " + m_strAddress + ": " + ex.toString());
                    // Any other read error is reported to native code as a notified disconnect.
                    disconnect(true);
                    return;
                }
            }
            // The loop also exits when cleanup on another thread nulls the socket or stream. Such
            // an exit is closed here without notifying native code.
            if (!m_bDisconnecting) {
                Logger.str("ConnectorThread ended, cleaning up");
                disconnect(false);
            }
        }
    }


    private BtRCTransport(Context context) {
        m_context = context;
    }

    public static BtRCTransport create(Context context) {
        return new BtRCTransport(context);
    }

    /**
     * nPtr is passed unchanged as the first argument of each native callback. With 0, every
     * callback except onUnpair is skipped.
     */
    public void setListener(long nPtr) {
        m_nListenerPtr = nPtr;
    }

    /**
     * Asynchronous: the result arrives through onPairResult, from the ConnectorThread or from the
     * BtMan timeout or error callbacks.
     */
    public void pair(String address) {
        Logger.str("BT pair, address = " + address);
        m_bStopPairing = false;
        m_strTargetAddress = address;
        BtMan.registerBtActivity(this);
        // The listener is kept in m_btManListener so disconnect can unregister it. Each callback
        // unregisters itself.
        BtMan.TurnBluetooth(true, false, m_btManListener = new BtMan.Listener() {

            @Override
            public void onBluetoothTurnedOn() {
                Logger.str("BtRCTransport::BtMan.Listener::onBluetoothTurnedOn()");
                // If no adapter exists when Bluetooth is reported on, no thread starts and no pair
                // result is sent.
                if (BluetoothAdapter.getDefaultAdapter() != null) {
                    new ConnectorThread(m_strTargetAddress, true).start();
                }
                BtMan.unregisterListener(this);
            }

            @Override
            public void onTimeout() {
                Logger.str("BtRCTransport::BtMan.Listener::onTimeout()");
                onPairResult(Utils.TransportOperationResult.BLUETOOTH_OPERATION_TIMEOUT);
                BtMan.unregisterListener(this);
            }

            @Override
            public void onError() {
                Logger.str("BtRCTransport::BtMan.Listener::onError()");
                onPairResult(Utils.TransportOperationResult.BLUETOOTH_OPERATION_ERROR);
                BtMan.unregisterListener(this);
            }
        });
    }

    /**
     * The device is unpaired only when Bluetooth comes on, but onUnpair is reported for all three
     * outcomes, so native code gets one callback whichever happens.
     */
    public void unregister(String address) {
        Logger.str("BtRCtransport::unregister()");
        m_strTargetAddress = address;
        BtMan.TurnBluetooth(true, false, new BtMan.Listener() {

            @Override
            public void onBluetoothTurnedOn() {
                Logger.str("BtRCTransport::BtMan.Listener::onBluetoothTurnedOn()");
                BtMan.UnpairDevice(m_strTargetAddress);
                onUnpair();
                BtMan.unregisterListener(this);
            }

            @Override
            public void onTimeout() {
                Logger.str("BtRCTransport::BtMan.Listener::onTimeout()");
                onUnpair();
                BtMan.unregisterListener(this);
            }

            @Override
            public void onError() {
                Logger.str("BtRCTransport::BtMan.Listener::onError()");
                onUnpair();
                BtMan.unregisterListener(this);
            }
        });
    }

    /**
     * Only sets the flag. unPair and doPair poll it every 50 ms while waiting, and doConnect
     * checks it before each socket attempt.
     */
    public void stopPairing() {
        Logger.str("BT stop pairing");
        m_bStopPairing = true;
    }

    /**
     * Like pair, but the thread keeps any existing bond and opens a socket. A BtMan timeout or
     * error is reported as a notified disconnect with that reason.
     */
    public void connect(String address) {
        Logger.str("BT connect, address = " + address);
        m_bStopPairing = false;
        m_strTargetAddress = address;
        BtMan.registerBtActivity(this);
        BtMan.TurnBluetooth(true, false, m_btManListener = new BtMan.Listener() {

            @Override
            public void onBluetoothTurnedOn() {
                Logger.str("BtRCTransport::BtMan.Listener::onBluetoothTurnedOn()");
                if (BluetoothAdapter.getDefaultAdapter() != null) {
                    new ConnectorThread(m_strTargetAddress, false).start();
                }
                BtMan.unregisterListener(this);
            }

            @Override
            public void onTimeout() {
                Logger.str("BtRCTransport::BtMan.Listener::onTimeout()");
                onDisconnected(true, Utils.TransportOperationResult.BLUETOOTH_OPERATION_TIMEOUT);
                BtMan.unregisterListener(this);
            }

            @Override
            public void onError() {
                Logger.str("BtRCTransport::BtMan.Listener::onError()");
                onDisconnected(true, Utils.TransportOperationResult.BLUETOOTH_OPERATION_ERROR);
                BtMan.unregisterListener(this);
            }
        });
    }

    /**
     * Takes over a socket that is already connected and starts a ConnectorThread with a null
     * address. That thread skips pairing and goes straight to the read loop.
     */
    public void attach(BluetoothSocket socket) {
        synchronized (m_lockObject) {
            BluetoothDevice device = null;
            if (socket != null) {
                device = socket.getRemoteDevice();
            }
            Logger.str("BT attach, address = " + (device != null ? device.getAddress() : "NULL"));
            m_socket = socket;
            m_bStopPairing = false;
            if (m_socket != null) {
                try {
                    m_inStream = m_socket.getInputStream();
                    m_outStream = m_socket.getOutputStream();
                } catch (Exception ex) {
                    Logger.str("[E]BT no streams");
                }
            }
            BtMan.registerBtActivity(this);
            new ConnectorThread(null, false).start();
        }
    }

    /**
     * The flag, tested and set in one step, makes repeated or concurrent calls return early. The
     * socket is closed before taking the lock because doConnect may hold the lock while blocked in
     * connect, and closing makes that call fail.
     */
    public void disconnect(boolean bNotify) {
        synchronized (this) {
            if (m_bDisconnecting) {
                return;
            }
            m_bDisconnecting = true;
        }
        Logger.str("BT disconnect begin");
        try {
            if (m_socket != null) {
                Logger.str("BT before closing socket");
                m_socket.close();
                Logger.str("BT after closing socket");
            }
        } catch (Exception ex) {
            Logger.str("BT cleanup socket exception: " + ex.toString());
        }
        synchronized (m_lockObject) {
            // Removes the listener from pair or connect that may still be waiting on BtMan.
            BtMan.unregisterListener(m_btManListener);
            cleanup();
            Logger.str("BT disconnect end");
            // bNotify false suppresses the native callback, but the BtMan activity is still
            // unregistered.
            onDisconnected(bNotify, Utils.TransportOperationResult.OK);
            // Cleared last, under the lock, so another disconnect can proceed only after this one
            // has reported.
            m_bDisconnecting = false;
        }
    }

    /**
     * Writes on the caller's thread and then pauses 100 ms, so back-to-back calls are spaced at
     * least 100 ms apart. Errors are logged rather than thrown, and with no stream the data is
     * dropped.
     */
    public void write(byte[] dat) {
        if (dat == null) {
            return;
        }
        try {
            if (m_outStream != null) {
                m_outStream.write(dat);
                SystemClock.sleep(100);
            }
        } catch (Exception ex) {
            Logger.str("[E]BT write exception: " + ex.toString());
        }
    }

    /**
     * This wrapper and the ones below skip the native call when no listener pointer is set.
     * Statuses and reasons cross to native code as enum ordinals.
     */
    private void onPairResult(Utils.TransportOperationResult status) {
        if (m_nListenerPtr != 0) {
            onPairResult(m_nListenerPtr, status.ordinal());
        }
        BtMan.unregisterBtActivity(this);
    }

    private void onConnected() {
        if (m_nListenerPtr != 0) {
            onConnected(m_nListenerPtr);
        }
    }

    private void onDisconnected(boolean bNotify, Utils.TransportOperationResult reason) {
        if (m_nListenerPtr != 0 && bNotify) {
            onDisconnected(m_nListenerPtr, reason.ordinal(), "");
        }
        BtMan.unregisterBtActivity(this);
    }

    private void onRead(byte[] dat, int nLength) {
        if (m_nListenerPtr != 0) {
            onRead(m_nListenerPtr, dat, nLength);
        }
    }

    /**
     * Only clears the references; closing the socket is done by disconnect.
     */
    private void cleanup() {
        synchronized (m_lockObject) {
            m_socket = null;
            m_inStream = null;
            m_outStream = null;
        }
    }

    private void onUnpair() {
        onUnpair(m_nListenerPtr);
        BtMan.unregisterBtActivity(this);
    }

    /**
     * Milliseconds, compared against System.currentTimeMillis in doPair and unPair.
     */
    static final int N_BOND_TIMEOUT = 40000;
    static final int N_UNPAIR_TIMEOUT = 15000;
    /**
     * Tried first by tryConnect; MFI_UUID is tried only if the device lists it.
     */
    static final UUID RFCOMM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final UUID MFI_UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff");
    /**
     * Volatile because the connector thread writes them while write, disconnect and the read loop
     * read them on other threads.
     */
    private volatile BluetoothSocket m_socket = null;
    private volatile InputStream m_inStream = null;
    private volatile OutputStream m_outStream = null;
    private volatile boolean m_bDisconnecting = false;
    private volatile long m_nListenerPtr = 0L;
    private volatile boolean m_bStopPairing = false;
    private volatile Context m_context = null;
    private volatile String m_strTargetAddress = null;
    private BtMan.Listener m_btManListener = null;
    /**
     * Implemented in native code; the first argument is always m_nListenerPtr.
     */
    private static native void onPairResult(long processingCppObject, int status);
    private static native void onConnected(long processingCppObject);
    private static native void onDisconnected(long processingCppObject, int reason, String message);
    private static native void onRead(long processingCppObject, byte[] dat, int len);
    private static native void onUnpair(long processingCppObject);
    /**
     * Guards creation, attachment and clearing of the socket and streams.
     */
    private final Object m_lockObject = new Object();
}
