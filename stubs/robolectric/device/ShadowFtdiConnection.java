// Stands in for an FTDI USB serial adapter (a device, not rebuilt): records the control requests
// the app sends, answers each bulk read with the 2-byte modem status followed by what the device
// received to send, and keeps what the app wrote.
package device;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowFtdiConnection extends ShadowUsbDeviceConnection {
    /** Each control request as {request type, request, value, index}. */
    public final List<int[]> controlRequests = new ArrayList<>();
    /** What the app wrote to the device. */
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final BlockingQueue<byte[]> toSend = new LinkedBlockingQueue<>();
    private volatile boolean failReads = false;

    /** The device sends this payload on the next read. */
    public void send(byte[] payload) {
        toSend.add(payload);
    }

    /** The device stops answering reads. */
    public void unplug() {
        failReads = true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        synchronized (controlRequests) {
            controlRequests.add(new int[]{requestType, request, value, index});
        }
        // Always returns 0, whatever the length. A real transfer returns the bytes moved or a
        // negative error.
        return 0;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            synchronized (written) {
                written.write(buffer, 0, length);
            }
            return length;
        }
        if (failReads) {
            return -1;
        }
        byte[] payload;
        try {
            payload = toSend.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        buffer[0] = 0x01;
        buffer[1] = 0x60;
        if (payload == null) {
            return 2;
        }
        // The length argument is ignored, so a payload over length - 2 bytes overruns the buffer.
        // A real transfer stops at length.
        System.arraycopy(payload, 0, buffer, 2, payload.length);
        return payload.length + 2;
    }
}
