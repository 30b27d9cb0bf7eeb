/*
 * Drives a USB serial adapter through Android's UsbManager and passes its events to native code
 * through a listener pointer. connect or pair finds the device and, if needed, requests
 * permission. doOpen or onPermissionResult then opens the device, claims its interfaces, resets it
 * and sets 19200 baud 8N1 with vendor control transfers. After that, a background thread
 * alternates between reading, which strips each packet's two-byte status header, and sending bytes
 * queued by write(byte[]). mConnection is shared under mConnectionLock, and the write queue is
 * guarded by its own monitor. Every failure path ends in disconnect, which closes the connection
 * and notifies the listener.
 */
package com.dalnozo.usbserial;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.dalnozo.logger.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SerialTransport {

    /**
     * These are request codes for the control transfers' request field. reset sends request 0 with
     * value SIO_RESET_SIO.
     */
    private static final int SIO_RESET_REQUEST = 0;
    private static final int SIO_SET_BAUD_RATE_REQUEST = 3;
    private static final int SIO_SET_DATA_REQUEST = 4;
    private static final int SIO_RESET_SIO = 0;
    private static final int SIO_RESET_PURGE_RX = 1;
    private static final int SIO_RESET_PURGE_TX = 2;

    private static final int USB_ENDPOINT_IN = 0x80;
    private static final int USB_ENDPOINT_OUT = 0x00;
    private static final int USB_RECIP_DEVICE = 0x00;
    /**
     * A vendor-type, device-recipient, host-to-device request type, used by every control transfer
     * in this class.
     */
    private static final int FTDI_DEVICE_OUT_REQTYPE =
            UsbConstants.USB_TYPE_VENDOR | USB_RECIP_DEVICE | USB_ENDPOINT_OUT;
    /**
     * The number of status bytes at the start of each incoming USB packet, which filterStatusBytes
     * removes.
     */
    private static final int MODEM_STATUS_HEADER_LENGTH = 2;
    private static final int USB_WRITE_TIMEOUT_MILLIS = 5000;

    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mConnection;
    private Thread m_rwThread;

    private UsbSerialManager mUsbSerialManager;
    /**
     * The native listener handle. A value of 0 means none is set, and every native callback is
     * then skipped.
     */
    private long m_nSafeListenerPtr = 0L;
    private Context mContext = null;
    private String m_strTargetAddress = null;
    /**
     * Set by pair and cleared by OnPairResult, so the first connect or disconnect after a pair
     * reports exactly one pair result.
     */
    private boolean m_bPairing = false;

    /**
     * Guards mConnection across the read-write thread, close and the setup transfers. Each
     * transfer checks for null while holding it.
     */
    private final Object mConnectionLock = new Object();
    /**
     * mReadBuffer receives raw packets, headers included, before filtering. mWriteBuffer holds the
     * chunks after the first in write(byte[], int).
     */
    private byte[] mReadBuffer = new byte[BUFSIZE];
    private byte[] mWriteBuffer = new byte[BUFSIZE];
    /**
     * Cleared by disconnect. The read-write thread checks it after each handleIO pass.
     */
    private boolean m_bRunning = true;

    private final static int READ_WAIT_MILLIS = 200;
    private static final int BUFSIZE = 4096;

    /**
     * Filled by write(byte[]) and drained by handleIO. Its position is the number of pending
     * bytes.
     */
    private final ByteBuffer mWriteBufferAsync = ByteBuffer.allocate(BUFSIZE);

    private SerialTransport(Context context) {
        mContext = context;
        mUsbSerialManager = UsbSerialManager.getInstance(context);
    }

    public static SerialTransport create(Context context) {
        return UsbSerialManager.isSerialAvailable(context) ? new SerialTransport(context) : null;
    }

    /**
     * Must be set before connect so the permission request and the callbacks reach native code.
     */
    public void setListener(long nSafeListenerPtr) {
        m_nSafeListenerPtr = nSafeListenerPtr;
    }

    public void pair(String strTargetAddress) {

        Logger.str("SerialTransport::pair()");

        m_bPairing = true;

        connect(strTargetAddress);
    }

    /**
     * Every failure here goes through disconnect, so the listener gets onDisconnected and a
     * pending pair resolves false. Without permission, opening waits for onPermissionResult.
     */
    public void connect(String strTargetAddress) {

        Logger.str("SerialTransport::connect()");

        m_strTargetAddress = strTargetAddress;

        if (mUsbSerialManager == null) {
            Logger.err("no manager");
            disconnect();
            return;
        }

        mUsbDevice = mUsbSerialManager.getCompatibleDevice();
        if (mUsbDevice == null) {
            Logger.err("no device");
            disconnect();
            return;
        }

        if (!mUsbSerialManager.getUsbManager().hasPermission(mUsbDevice)) {
            requestPermission(m_nSafeListenerPtr, mUsbSerialManager.getUsbManager(), mUsbDevice);
        } else {
            doOpen();
        }
    }

    /**
     * Opens only if the grant is reported and UsbManager also confirms permission for the stored
     * device.
     */
    public void onPermissionResult(boolean result) {
        if (result && mUsbSerialManager.getUsbManager().hasPermission(mUsbDevice)) {
            doOpen();
        } else {
            disconnect();
        }
    }

    /**
     * Opens and configures mUsbDevice, then starts the read-write thread. onConnected is reported
     * from the calling thread right after the thread starts.
     */
    public void doOpen() {

        if (!openUsbDevice(mUsbDevice)) {
            Logger.err("failed to open usb device");
            disconnect();
            return;
        }

        m_bRunning = true;
        m_rwThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer localBuffer = ByteBuffer.allocate(BUFSIZE);

                // Each pass checks the connection under the lock and runs one handleIO. An
                // IOException disconnects and ends the loop, and so does m_bRunning going false.
                while (true) {
                    try {
                        synchronized (mConnectionLock) {
                            if (mConnection == null) {
                                Logger.str("SerialTransport::m_rwThread::handleIO: connection is closed, exiting");
                                break;
                            }
                        }
                        handleIO(localBuffer, mWriteBufferAsync);

                    } catch (IOException e) {
                        Logger.err("SerialTransport::m_rwThread::handleIO: " + e.getLocalizedMessage(), e);
                        disconnect();
                        break;
                    }
                    if (!m_bRunning) break;
                }

                // The thread clears its own reference on exit.
                m_rwThread = null;
            }

        }, "Serial RW Thread");
        m_rwThread.start();

        OnConnected();
    }

    private void handleIO(ByteBuffer localBuffer, ByteBuffer writeBuffer) throws IOException {
        // read USB data into the local buffer
        int len = read(localBuffer.array(), READ_WAIT_MILLIS);
        // read copies the payload to the start of localBuffer's array while its position stays 0.
        // get therefore copies from index 0, and clear rewinds the buffer for the next pass.
        if (len > 0) {
            Logger.str("Serial Read data len=" + len);
            final byte[] data = new byte[len];
            localBuffer.get(data, 0, len);
            onRead(data, len);
            ((Buffer) localBuffer).clear();
        }

        // send the data queued by write(byte[])
        int nlen = 0;
        byte[] wdata = null;
        // Copies and empties the queue under its lock, so write(byte[]) can keep queueing while
        // the bulk transfer runs outside it. For example, 5 queued bytes give position 5; rewind,
        // get then copies 5 bytes, and clear resets the queue.
        synchronized (writeBuffer) {
            nlen = writeBuffer.position();
            if (nlen > 0) {
                wdata = new byte[nlen];
                ((Buffer) writeBuffer).rewind();
                writeBuffer.get(wdata, 0, nlen);
                ((Buffer) writeBuffer).clear();
            }
        }
        if (wdata != null) {
            Logger.str("Serial Writing data len=" + nlen);
            // A failed write ends the connection like a failed read.
            if (write(wdata, READ_WAIT_MILLIS) <= 0) {
                throw new IOException("write failed");
            }
        }
    }

    /**
     * A second call finds mConnection null, so close returns at once and only OnDisconnected
     * repeats.
     */
    public void disconnect() {
        // Makes the read-write thread exit after its current pass.
        m_bRunning = false;

        try {
            close();
        } catch (Exception e) {
            Logger.err("SerialTransport::disconnect():" + e.getLocalizedMessage(), e);
        }

        OnDisconnected();
    }

    private void OnConnected() {
        Logger.str("Serial OnConnected: safe listener = " + m_nSafeListenerPtr);

        if (m_nSafeListenerPtr != 0L) {
            onConnected(m_nSafeListenerPtr);
        }
        // A pair ends with the first connect or disconnect after it.
        if (m_bPairing) OnPairResult(true);
    }

    private void OnDisconnected() {
        Logger.str("Serial OnDisconnected: safe listener = " + m_nSafeListenerPtr);

        if (m_nSafeListenerPtr != 0L) {
            onDisconnected(m_nSafeListenerPtr);
        }
        if (m_bPairing) OnPairResult(false);
    }

    private void OnPairResult(boolean result) {
        Logger.str("Serial OnPairResult: safe listener = " + m_nSafeListenerPtr + "; result = " + Boolean.toString(result));
        // Cleared before the native call, so each pair yields a single result.
        m_bPairing = false;

        if (m_nSafeListenerPtr != 0L) {
            onPairResult(m_nSafeListenerPtr, result);
        }
    }

    private void onRead(byte[] data, int len) {
        Logger.str("Serial OnRead: " + Logger.bytesToHex(data));
        if (m_nSafeListenerPtr != 0L) {
            onRead(m_nSafeListenerPtr, data, len);
        }
    }

    /**
     * Only queues the bytes; they go out on the thread's next pass. ByteBuffer.put throws
     * BufferOverflowException if the pending bytes would exceed BUFSIZE (4096).
     */
    public void write(byte[] data) {
        synchronized (mWriteBufferAsync) {
            mWriteBufferAsync.put(data);
        }
    }
    
    /**
     * Sends on endpoint 1 of interface 0 in chunks of at most 4096 bytes. Returns the total sent,
     * 0 for null, or the non-positive bulkTransfer result of the chunk that failed.
     */
    public int write(byte[] src, int timeoutMillis) throws IOException {
        if (src == null) {
            return 0;
        }
        final int endpointIndex = 1;
        final UsbEndpoint endpoint = mUsbDevice.getInterface(0).getEndpoint(endpointIndex);
        int offset = 0;
        int amtWritten = 0;
        while (offset < src.length) {
            final int writeLength = Math.min(src.length - offset,
                    mWriteBuffer.length);
            byte[] writeBuffer = mWriteBuffer;
            // The first chunk goes straight from src, because bulkTransfer reads from index 0.
            // Later chunks are copied to the start of mWriteBuffer; for example, 5000 bytes send
            // 4096 from src, then 904 copied.
            if (offset == 0) {
                writeBuffer = src;
            } else {
                System.arraycopy(src, offset, writeBuffer, 0, writeLength);
            }
            synchronized (mConnectionLock) {
                if (mConnection == null) {
                    throw new IOException("Setting parameters failed: connection is closed");
                }

                amtWritten = mConnection.bulkTransfer(
                        endpoint, writeBuffer, writeLength,
                        timeoutMillis);
                if (amtWritten <= 0) {
                    Logger.err("Error writing " + writeLength
                            + " bytes at offset " + offset + " length="
                            + src.length);
                    return amtWritten;
                }
            }
            Logger.str("Wrote amtWritten=" + amtWritten
                    + " attempted=" + writeLength);
            // A short transfer advances only by the bytes actually sent, so the rest goes out in
            // the next chunk.
            offset += amtWritten;
        }
        return offset;
    }

    public boolean openUsbDevice(UsbDevice usbDevice) {
        final UsbDeviceConnection connection = mUsbSerialManager.getUsbManager().openDevice(usbDevice);
        if (connection == null) {
            Logger.err("Failed to create connection");
            return false;
        }
        
        try {
            if (!open(connection)) {
                Logger.err("Error setting up device");
                return false;
            }
            // Arguments are baud 19200, 8 data bits, 1 stop bit and parity 0.
            if (!setParameters(19200, 8, 1, 0)) {
                Logger.err("Error setting up device");
                return false;
            }
        } catch (Exception e) {
            // On an exception the connection is closed and mUsbDevice is forgotten, so connect
            // must look the device up again.
            Logger.err("Error setting up device: " + e.getMessage(), e);
            try {
                close();
            } catch (Exception e2) {
                Logger.err(
                                "SerialTransport::openUSBDevice(): " + e2.getLocalizedMessage(),
                                e2);
            }
            mUsbDevice = null;
            return false;
        }

        Logger.str("Serial device opened");

        return true;
    }

    private boolean setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        return setBaudRate(baudRate) && setDataParameters(dataBits, stopBits, parity);
    }

    /**
     * parity 0 adds nothing, stop bits 1/2/3 add 0/0x1000/0x0800, and dataBits fills the low bits;
     * for example 8, 1, 0 gives 8. Any other parity or stop-bit value throws
     * IllegalArgumentException.
     */
    private boolean setDataParameters(int dataBits, int stopBits, int parity) throws IOException {
        int config = 0;

        switch (parity) {
            case 0:
                config |= 0x00;
                break;
            default:
                throw new IllegalArgumentException("Unknown parity value: " + parity);
        }

        switch (stopBits) {
            case 1:
                config |= 0x00;
                break;
            case 2:
                config |= 0x1000;
                break;
            case 3:
                config |= 0x0800;
                break;
            default:
                throw new IllegalArgumentException("Unknown stopBits value: " + stopBits);
        }

        config |= dataBits;

        synchronized (mConnectionLock) {
            if (mConnection == null) {
                throw new IOException("Setting parameters failed: connection is closed");
            }

            final int result = mConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_DATA_REQUEST, config, // value
                    0, // INDEX
                    null, // buffer
                    0, // length
                    USB_WRITE_TIMEOUT_MILLIS);

            // No data stage is sent, so success is a result of 0.
            if (result != 0) {
                Logger.str("Setting parameters failed: result=" + result);
                return false;
            }
        }

        return true;
    }

    private boolean setBaudRate(int baudRate) throws IOException {
        // vals is {actual baud, index, value} from convertBaudrate. value and index become the
        // transfer's value and index fields.
        long[] vals = convertBaudrate(baudRate);
        long actualBaudrate = vals[0];
        long index = vals[1];
        long value = vals[2];

        synchronized (mConnectionLock) {
            if (mConnection == null) {
                throw new IOException("setBaudRate failed: connection is closed");
            }

            int result = mConnection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_BAUD_RATE_REQUEST,
                    (int) value, (int) index, null, 0, USB_WRITE_TIMEOUT_MILLIS);


            if (result != 0) {
                Logger.err("Setting baudrate failed: result=" + result);
                return false;
            }
        }

        Logger.str("Actual baudrate =" + actualBaudrate);

        return true;
    }

    /**
     * Finds the divisor whose rate, 24000000 / divisor rounded, is nearest the request. Its upper
     * bits and a 3-bit fraction code are packed into value and index.
     */
    private long[] convertBaudrate(int baudrate) {
        final int[] encoded_fraction = {0, 3, 2, 4, 1, 5, 6, 7};
        int divisor, best_divisor, best_baud, best_baud_diff;
        long encoded_divisor;
        int i;

        divisor = 24000000 / baudrate;

        // Try this divisor and the one above it (because division rounds down)
        best_divisor = 0;
        best_baud = 0;
        best_baud_diff = 0;
        // Tries divisor and divisor + 1, since integer division rounds down. The first candidate
        // is always taken, and a later one replaces it only if strictly closer.
        for (i = 0; i < 2; i++) {
            int try_divisor = divisor + i;
            int baud_estimate;
            int baud_diff;

            // Round up to supported divisor value
            if (try_divisor <= 8) {
                // Round up to minimum supported divisor
                try_divisor = 8;
            } else if (try_divisor < 12) {
                // Round up to 1.5 x 8 -> 12
                try_divisor = 12;
            } else if (divisor < 16) {
                // Round up to 2 x 8 -> 16
                try_divisor = 16;
            } else if (try_divisor > 0x1FFFF) {
                // Round down to maximum supported divisor value
                try_divisor = 0x1FFFF;
            }

            // Get estimated baud rate (to nearest integer)
            baud_estimate = (24000000 + (try_divisor / 2)) / try_divisor;

            // Get absolute difference from requested baud rate
            if (baud_estimate < baudrate) {
                baud_diff = baudrate - baud_estimate;
            } else {
                baud_diff = baud_estimate - baudrate;
            }

            if ((i == 0) || (baud_diff < best_baud_diff)) {
                // Closest to requested baud rate so far
                best_divisor = try_divisor;
                best_baud = baud_estimate;
                best_baud_diff = baud_diff;
                if (baud_diff == 0) {
                    // Spot on! No point trying
                    break;
                }
            }
        }

        // Encode the best divisor value
        encoded_divisor = (best_divisor >> 3) | (encoded_fraction[best_divisor & 0x7] << 14);
        // Deal with special cases for encoded value
        if (encoded_divisor == 1) {
            encoded_divisor = 0;    // 3000000 baud
        } else if (encoded_divisor == 0x4001) {
            encoded_divisor = 1;    // 2000000 baud
        }

        // Split into "value" and "index" values
        long value = encoded_divisor & 0xFFFF;
        // For 19200, divisor 1250 estimates 19200 exactly. 1250 >> 3 = 156 and 1250 & 7 = 2, which
        // maps to 2, so encoded is 156 | 2 << 14 = 32924, giving value 32924 and index 0.
        long index = (encoded_divisor >> 16) & 0xffff;

        long[] result = {best_baud, index, value};
        return result;
    }

    private boolean open(UsbDeviceConnection connection) throws IOException {
        // Opening a transport that already holds a connection fails and leaves that connection in
        // place; the newly opened one is closed.
        if (mConnection != null) {
            connection.close();
            return false;
        }

        mConnection = connection;

        try {
            // Claims each interface with force set, which detaches any kernel driver. A failure
            // throws, and the catch closes and clears the connection.
            for (int i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
                if (!connection.claimInterface(mUsbDevice.getInterface(i), true)) {
                    Logger.err("Error claiming interface " + i);
                    throw new IOException();
                }
                Logger.str("claimed interface " + i);
            }

            reset();
        } catch (Throwable t) {
            close();
            mConnection = null;
            return false;
        }

        return true;
    }

    /**
     * Returns at once when no connection is held. The finally clears mConnection even if close
     * throws.
     */
    private void close() throws IOException {
        synchronized (mConnectionLock) {
            if (mConnection == null) {
                return;
            }

            try {
                mConnection.close();
            } finally {
                mConnection = null;
            }
        }
    }

    private void reset() throws IOException {

        synchronized (mConnectionLock) {
            if (mConnection == null) {
                throw new IOException("Reset failed: connection is closed");
            }

            final int result =
                    mConnection.controlTransfer(
                            FTDI_DEVICE_OUT_REQTYPE,
                            SIO_RESET_REQUEST, SIO_RESET_SIO,
                            0 /* index */, null, 0, USB_WRITE_TIMEOUT_MILLIS);

            if (result != 0) {
                throw new IOException("Reset failed: result=" + result);
            }
        }
    }

    /**
     * Reads up to 4096 bytes from endpoint 0 of interface 0 into mReadBuffer under the lock, then
     * filters them into dest. Fewer than 2 bytes, including a negative bulkTransfer result, throws
     * IOException, which the read-write thread treats as fatal.
     */
    private int read(byte[] dest, int timeoutMillis) throws IOException {
        final int endpointIndex = 0;
        final UsbEndpoint endpoint = mUsbDevice.getInterface(0).getEndpoint(endpointIndex);
        final int totalBytesRead;

        int readAmt = Math.min(dest.length, mReadBuffer.length);
        synchronized (mConnectionLock) {
            if (mConnection == null) {
                throw new IOException("read failed: connection is closed");
            }
            totalBytesRead = mConnection.bulkTransfer(endpoint, mReadBuffer, readAmt, timeoutMillis);
        }
        if (totalBytesRead < MODEM_STATUS_HEADER_LENGTH) {
            throw new IOException("Expected at least " + MODEM_STATUS_HEADER_LENGTH + " bytes");
        }

        return filterStatusBytes(mReadBuffer, dest, totalBytesRead, endpoint.getMaxPacketSize());
    }

    // Every USB packet starts with a modem status header; copy only the payload bytes to dest.
    private final int filterStatusBytes(byte[] src, byte[] dest, int totalBytesRead, int maxPacketSize) {

        // Example: 130 bytes with 64-byte packets gives lastPacketSize 2 and 3 packets. Packets 0
        // and 1 copy 62 bytes each, to dest 0 and 62, while packet 2 holds only a header and is
        // skipped.
        final int lastPacketSize = totalBytesRead % maxPacketSize;
        final int packetsCount = totalBytesRead / maxPacketSize + (lastPacketSize == 0 ? 0 : 1);
        for (int packetIndex = 0; packetIndex < packetsCount; ++packetIndex) {
            final int count;
            if (packetIndex == (packetsCount - 1)) {
                count = (lastPacketSize == 0 ? maxPacketSize : lastPacketSize) - MODEM_STATUS_HEADER_LENGTH;
            } else {
                count = maxPacketSize - MODEM_STATUS_HEADER_LENGTH;
            }

            if (count > 0) {
                System.arraycopy(src, packetIndex * maxPacketSize + MODEM_STATUS_HEADER_LENGTH, dest, (packetIndex * (maxPacketSize - MODEM_STATUS_HEADER_LENGTH)), count);
            }
        }
        // Returns the payload count, 130 - 2 * 3 = 124 in the example.
        return totalBytesRead - (MODEM_STATUS_HEADER_LENGTH * (packetsCount));
    }

    /**
     * Native hooks, each taking the listener pointer set by setListener.
     */
    public static native void requestPermission(long nSafeListenerPtr, UsbManager manager, UsbDevice usbDevice);
    public static native void onConnected(long nSafeListenerPtr);
    public static native void onPairResult(long nSafeListenerPtr, boolean result);
    public static native void onDisconnected(long nSafeListenerPtr);
    public static native void onRead(long nSafeListenerPtr, byte[] data, int len);
}
