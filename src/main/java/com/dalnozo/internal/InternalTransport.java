/*
 * Exposes the built-in sensors found by InternalDiscovery as a transport driven by a native
 * listener. connect selects a sensor by its address string, and each reading is packed into a
 * big-endian byte array and passed to onRead. Connection state goes back through onConnected and
 * onDisconnected, and pair answers through onPairResult. For the step counter, write carries an
 * 8-byte start time, and the counts since then come back as 20-byte records until the query
 * completes and onDisconnected is sent. setListener must come before connect, because connect
 * returns early while the listener address is 0.
 */
package com.dalnozo.internal;

import android.app.Activity;
import android.content.Context;

import com.dalnozo.logger.Logger;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Internal Transport class is used for pulling data from the native sensors
 * like native step counter or pulse camera.
 */
public class InternalTransport {

    /**
     * Address from the last connect, used by disconnect and write to tell which sensor is active.
     */
    private String mAddress = null;

    private PulseCamera pulseCamera = null;
    private SamsungHRM samsungHRM = null;
    private GoogleFitStepCounter m_stepCounter = null;

    /**
     * Native listener address; 0 means no listener.
     */
    long m_nListenerPtr = 0;

    Context mContext = null;

    private InternalTransport(Context context) {
        mContext = context;
    }

    public static InternalTransport create(Context context) {
        return new InternalTransport(context);
    }

    /**
     * Called by the application to register a listener for transport events
     *
     * @param nListenerAddr Address of listener object owned by Transport manager
     */
    public void setListener(long nListenerAddr) {
        m_nListenerPtr = nListenerAddr;
    }

    /**
     * Connects transport to sensor
     */
    public void connect(String sAddress) {
        Logger.str("Internal connect");
        // The address is stored before the listener check, so a later disconnect still matches it
        // even when connect returned early.
        this.mAddress = sAddress;

        if (m_nListenerPtr == 0) {
            // no caller for the connect
            return;
        }
        // A switch on a String calls hashCode, so sAddress must not be null; an address that
        // matches no case does nothing and sends no callback.
        switch (mAddress) {
            case "FF:FF:FF:FF:FF:FF":
            case "FF:FF:FF:FF:FF:FE":
                // report connected shortly after
                Timer timer = new Timer();
                // Each connect makes its own Timer, cancelled once it has fired so its thread ends.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        onConnected(m_nListenerPtr);
                    }
                }, 10);
                break;

            case "FF:FF:FF:FF:FF:FD":
                Logger.str("Connecting Internal Pulse Camera");
                // The connection result arrives later through onCameraInitialised, not from this
                // method.
                pulseCamera = new PulseCamera(mContext, new PulseCamera.Listener() {
                    @Override
                    public void onCameraInitialised(boolean succeeded) {
                        Logger.str("InternalTransport::OnCameraInitialised");
                        if (succeeded) {
                            onConnected(m_nListenerPtr);
                        } else {
                            onDisconnected(m_nListenerPtr);
                        }
                    }

                    @Override
                    public void onNewData(double[] data) {
                        // Each sample of three doubles becomes 12 bytes: every value is multiplied
                        // by 100000, truncated toward zero and written as a big-endian int. For
                        // example, 1.234567891 becomes 123456 (0x0001E240). Under Java's
                        // double-to-int conversion, values of 21474.83647 or more clamp to
                        // Integer.MAX_VALUE.
                        byte[] buffer = new byte[3 * 4];
                        int ar[] = new int[3];

                        ar[0] = (int) (data[0] * Math.pow(10, 5));
                        ar[1] = (int) (data[1] * Math.pow(10, 5));
                        ar[2] = (int) (data[2] * Math.pow(10, 5));

                        ByteBuffer.wrap(buffer)
                                .putInt(ar[0])
                                .putInt(ar[1])
                                .putInt(ar[2]);
                        onRead(m_nListenerPtr, buffer, buffer.length);
                    }
                });

                break;
            case "Samsung HRM sensor": {
                samsungHRM = new SamsungHRM();
                // init is checked again at connect time, so a sensor reported during discovery can
                // still be refused here with onDisconnected.
                if (samsungHRM.init(mContext) == SamsungHRM.Status.Available) {
                    samsungHRM.connect(new SamsungHRM.Listener() {
                                           @Override
                                           public void onNewData(double newDataAvg) {
                                               byte[] buffer = new byte[4];
                                               // The average times 100, truncated, sent as one
                                               // big-endian int; 72.5 becomes 7250.
                                               int value = (int) (newDataAvg * Math.pow(10, 2));
                                               ByteBuffer.wrap(buffer).putInt(value);
                                               onRead(m_nListenerPtr, buffer, buffer.length);
                                           }
                                       }
                    );
                    // Connected is reported as soon as the data listener is registered, before any
                    // reading arrives.
                    onConnected(m_nListenerPtr);
                } else {
                    // Samsung HRM sensor no more available
                    onDisconnected(m_nListenerPtr);
                }
                break;
            }
            // The step counter opens no session here; its data is sent only after write supplies a
            // start time.
            case "GoogleFit Step Counter":
                onConnected(m_nListenerPtr);
                break;
        }
    }

    /**
     * Disconnects transport from sensor
     */
    public void disconnect() {
        Logger.str("Internal transport disconnect");
        // Only the pulse camera and the heart-rate sensor hold objects to release, and this method
        // sends no onDisconnected for them. Every other address, including a null one, gets
        // onDisconnected at once.
        if ("FF:FF:FF:FF:FF:FD".equals(mAddress)) {
            if (null != pulseCamera) {
                pulseCamera.disconnect();
                pulseCamera = null;
            }
        } else if ("Samsung HRM sensor".equals(mAddress)) {
            if (samsungHRM != null) {
                samsungHRM.disconnect();
                samsungHRM = null;
            }
        } else {
            onDisconnected(m_nListenerPtr);
        }
    }

    public void pair(String sAddress, Activity currentActivity) {
        Logger.str("Internal pair");
        // Only the step counter needs pairing, done through a subscription started with the
        // current activity; any other address reports success at once. Both paths skip the
        // callback while the listener address is 0.
        if ("GoogleFit Step Counter".equals(sAddress)) {
            m_stepCounter = new GoogleFitStepCounter();
            m_stepCounter.subscribe(currentActivity,
                new GoogleFitStepCounter.CompletionListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (m_nListenerPtr != 0) {
                            onPairResult(m_nListenerPtr, success);
                        }
                    }
                }
            );
        } else {
            if (m_nListenerPtr != 0) {
                onPairResult(m_nListenerPtr, true);
            }
        }
    }

    public void write(byte[] buffer) {
        Logger.str("Internal write");
        // buffer holds the start timestamp: day, month, yy, hour, minute, second, two millisecond bytes
        if ("GoogleFit Step Counter".equals(mAddress) && buffer.length == 8) {
            // Fields are set one by one on a calendar holding the current local time, so the time
            // zone is the default one. A month byte of 1 maps to Calendar month 0, and a year byte
            // n maps to year 2000 + n.
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, buffer[0] & 0xff);
            calendar.set(Calendar.MONTH, (buffer[1] & 0xff) - 1); // zero based month
            calendar.set(Calendar.YEAR, (buffer[2] & 0xff) + 2000); // yymmdd is supported only
            calendar.set(Calendar.HOUR_OF_DAY, buffer[3] & 0xff);
            calendar.set(Calendar.MINUTE, buffer[4] & 0xff);
            calendar.set(Calendar.SECOND, buffer[5] & 0xff);
            // Two bytes give the milliseconds, high byte first: 0x01 and 0xF4 give 500.
            calendar.set(Calendar.MILLISECOND, ((buffer[6] & 0xff) << 8) + (buffer[7] & 0xff));
            // Each write creates a new query object, replacing any earlier one held in
            // m_stepCounter.
            m_stepCounter = new GoogleFitStepCounter();
            m_stepCounter.getDataSince(mContext, calendar.getTimeInMillis(), new GoogleFitStepCounter.DataListener() {
                @Override
                public void onData(Calendar from, Calendar to, int steps) {
                    // 16 bytes serialized timestamp + 4 bytes steps number
                    byte[] data = new byte[16 + 4];
                    // Bytes 0-7 hold the interval start and bytes 8-15 its end, both in the same
                    // layout as the input buffer; bytes 16-19 hold the step count.
                    data[0] = (byte) from.get(Calendar.DAY_OF_MONTH);
                    data[1] = (byte) (from.get(Calendar.MONTH) + 1); // month is zero based on Android
                    // One byte holds year - 2000, so only years 2000 to 2255 survive the byte cast
                    // and a read back with & 0xff.
                    data[2] = (byte) (from.get(Calendar.YEAR) - 2000); // yy year
                    data[3] = (byte) from.get(Calendar.HOUR_OF_DAY);
                    data[4] = (byte) from.get(Calendar.MINUTE);
                    data[5] = (byte) from.get(Calendar.SECOND);
                    data[6] = (byte) ((from.get(Calendar.MILLISECOND) >> 8) & 0xff);
                    data[7] = (byte) (from.get(Calendar.MILLISECOND) & 0xff);

                    data[8] = (byte) to.get(Calendar.DAY_OF_MONTH);
                    data[9] = (byte) (to.get(Calendar.MONTH) + 1); // month is zero based on Android
                    data[10] = (byte) (to.get(Calendar.YEAR) - 2000); // yy year
                    data[11] = (byte) to.get(Calendar.HOUR_OF_DAY);
                    data[12] = (byte) to.get(Calendar.MINUTE);
                    data[13] = (byte) to.get(Calendar.SECOND);
                    data[14] = (byte) ((to.get(Calendar.MILLISECOND) >> 8) & 0xff);
                    data[15] = (byte) (to.get(Calendar.MILLISECOND) & 0xff);

                    // Big-endian step count: 1000 steps gives 0x00, 0x00, 0x03, 0xE8.
                    data[16] = (byte) ((steps >> 24) & 0xff);
                    data[17] = (byte) ((steps >> 16) & 0xff);
                    data[18] = (byte) ((steps >> 8) & 0xff);
                    data[19] = (byte) (steps & 0xff);
                    onRead(m_nListenerPtr, data, data.length);
                }

                // Sent whether or not the query succeeded, so the native side sees the end of
                // every query as a disconnect.
                @Override
                public void onCompleted(boolean success) {
                    // session and connection are closed in fact
                    onDisconnected(m_nListenerPtr);
                }
            });
        }
    }

    /**
     * Every callback is keyed by the listener address; onRead passes the byte count separately
     * from the array.
     */
    private static native void onRead(long nListenerAddr, byte[] data, int nLength);

    private static native void onConnected(long nListenerAddr);

    private static native void onDisconnected(long nListenerAddr);

    private static native void onPairResult(long nListenerAddr, boolean bSuccess);
}
