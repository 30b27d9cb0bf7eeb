/*
 * Tests the USB serial path. SerialDiscovery reports attached devices it recognises.
 * SerialTransport asks for permission, opens the device, configures it with control transfers,
 * then reads and writes on a background loop, reporting each step to Engine. Devices are built by
 * hand and placed in the shadow UsbManager. The connection shadow lets tests feed bytes, see what
 * was written and simulate an unplug. Both factories return null without the USB host feature, and
 * setUp clears UsbSerialManager's static instance before each test.
 */
package com.dalnozo.usbserial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import device.ShadowFtdiConnection;

import engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFtdiConnection.class)
public class SerialTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);

    @Before
    public void setUp() {
        // The static instance is cleared by reflection, so each test begins without one left over
        // from an earlier test.
        ReflectionHelpers.setStaticField(UsbSerialManager.class, "instance", null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    }

    @After
    public void tearDown() {
        Engine.reset();
    }

    /**
     * Builds a device with one vendor-class interface holding a bulk IN endpoint 0x81 and a bulk
     * OUT endpoint 0x02, with 64-byte packets and product id 0x6001. The device name ends in
     * vendorId % 10, so 0x2341 (9025) gives "/dev/bus/usb/001/005" and 0x0403 (1027) gives
     * "/dev/bus/usb/001/007", which keeps the two test devices apart.
     */
    private static UsbDevice device(int vendorId) {
        UsbInterface data = new UsbInterface(0, 0, "data", 255, 255, 255);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[]{data});
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + vendorId % 10, vendorId, 0x6001, 0, 0, 0, "FTDI", "FT232R", "1.0",
                new UsbConfiguration[]{configuration}, "A1", false, false, false, false, false)
                .build((android.hardware.usb.IUsbSerialReader) java.lang.reflect.Proxy.newProxyInstance(UsbDevice.class.getClassLoader(),
                        new Class<?>[]{android.hardware.usb.IUsbSerialReader.class}, (proxy, method, args) -> "A1"));
    }

    /**
     * Polls up to 300 times at 10 ms, about three seconds, then asserts the exact count.
     */
    private static void waitFor(String call, int count) throws InterruptedException {
        for (int i = 0; i < 300 && Engine.calls(call).size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, Engine.calls(call).size());
    }

    @Test
    public void discoveryReportsAttachedFtdiDevice() throws Exception {
        // Vendor id 0x2341 is not recognised, so discovery finishes without reporting a device.
        shadowOf(usb).addOrUpdateUsbDevice(device(0x2341), true);
        SerialDiscovery.create(app).start(60);
        waitFor("SerialDiscovery.onDiscoveryFinished", 1);
        assertNull(Engine.last("SerialDiscovery.onDeviceFound"));

        shadowOf(usb).addOrUpdateUsbDevice(device(0x0403), true);
        SerialDiscovery discovery = SerialDiscovery.create(app);
        discovery.start(61);
        // Vendor 0x0403 with product 0x6001 is reported during start, before it returns, with the
        // handle 61 as a long and the port name "tty1".
        assertArrayEquals(new Object[]{61L, "Accutorr 3 Serial", "tty1"}, Engine.last("SerialDiscovery.onDeviceFound").args);
        waitFor("SerialDiscovery.onDiscoveryFinished", 2);
        // Stopping after discovery has already finished adds no further onDiscoveryFinished.
        discovery.stop();
        assertEquals(2, Engine.calls("SerialDiscovery.onDiscoveryFinished").size());
    }

    @Test
    public void noSerialWithoutUsbHost() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        assertNull(SerialDiscovery.create(app));
        assertNull(SerialTransport.create(app));
    }

    @Test
    public void connectWithoutDeviceOrPermissionThenAgainWithBoth() throws Exception {
        SerialTransport transport = SerialTransport.create(app);
        transport.setListener(62);
        transport.connect("tty1");
        // With no device attached, connecting reports onDisconnected to listener 62 at once.
        assertEquals(62L, Engine.last("SerialTransport.onDisconnected").arg(0));

        UsbDevice ftdi = device(0x0403);
        shadowOf(usb).addOrUpdateUsbDevice(ftdi, false);
        // The device is present but lacks permission, so the transport asks Engine to request it,
        // passing the UsbManager and the device as arguments 1 and 2.
        transport.connect("tty1");
        Engine.Call ask = Engine.last("SerialTransport.requestPermission");
        assertSame(usb, ask.arg(1));
        assertSame(ftdi, ask.arg(2));
        // A refusal ends in a second onDisconnected.
        transport.onPermissionResult(false);
        assertEquals(2, Engine.calls("SerialTransport.onDisconnected").size());

        // plugged in and allowed, the same transport connects again and keeps reading
        shadowOf(usb).addOrUpdateUsbDevice(ftdi, true);
        transport.connect("tty1");
        // The transport's connection field is read by reflection to get its shadow, which then
        // feeds bytes into the read loop.
        ShadowFtdiConnection connection = Shadow.extract(ReflectionHelpers.getField(transport, "mConnection"));
        connection.send(new byte[]{0x11});
        waitFor("SerialTransport.onRead", 1);
        // A second read shows that the loop keeps running after it delivers the first bytes.
        connection.send(new byte[]{0x22});
        waitFor("SerialTransport.onRead", 2);
        transport.disconnect();
    }

    @Test
    public void openedDeviceIsSetUpReadAndWritten() throws Exception {
        UsbDevice ftdi = device(0x0403);
        shadowOf(usb).addOrUpdateUsbDevice(ftdi, false);
        SerialTransport transport = SerialTransport.create(app);
        transport.setListener(63);
        // pair follows the same permission route as connect. The grant is set on the shadow before
        // onPermissionResult(true), so opening succeeds.
        transport.pair("tty1");
        shadowOf(usb).addOrUpdateUsbDevice(ftdi, true);
        transport.onPermissionResult(true);
        assertEquals(63L, Engine.last("SerialTransport.onConnected").arg(0));

        ShadowFtdiConnection connection = Shadow.extract(ReflectionHelpers.getField(transport, "mConnection"));
        // The first three control transfers the transport sends on opening are checked in order.
        assertArrayEquals(new int[]{0x40, 0, 0, 0}, connection.controlRequests.get(0));
        assertArrayEquals(new int[]{0x40, 3, 0x809C, 0}, connection.controlRequests.get(1));
        assertArrayEquals(new int[]{0x40, 4, 8, 0}, connection.controlRequests.get(2));

        connection.send(new byte[]{0x55, 0x66});
        waitFor("SerialTransport.onRead", 1);
        assertArrayEquals(new byte[]{0x55, 0x66}, (byte[]) Engine.last("SerialTransport.onRead").arg(1));
        // The write completes off the test thread, so the written buffer is polled until it holds
        // three bytes, and only those three are compared.
        transport.write(new byte[]{1, 2, 3});
        for (int i = 0; i < 300 && connection.written.size() < 3; i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOf(connection.written.toByteArray(), 3));

        // Unplugging ends the read loop, which is reported as onDisconnected.
        connection.unplug();
        waitFor("SerialTransport.onDisconnected", 1);
    }
}
