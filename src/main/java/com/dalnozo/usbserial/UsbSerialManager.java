/*
 * Finds an attached FTDI USB serial adapter by its vendor id. One instance per process wraps the
 * UsbManager and is created from the application context on the first getInstance call.
 * isSerialAvailable checks USB host support separately, without creating the instance.
 */
package com.dalnozo.usbserial;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Finds the attached serial adapter: an FTDI device, the chip whose requests SerialTransport sends.
 */
public class UsbSerialManager {
    static final int FTDI_VENDOR_ID = 0x0403;

    private static UsbSerialManager instance;

    private final UsbManager mUsbManager;

    private UsbSerialManager(Context context) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Only tells whether the device can act as a USB host; no adapter needs to be attached.
     */
    public static boolean isSerialAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    public static synchronized UsbSerialManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to an activity
            // passed in.
            instance = new UsbSerialManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean hasCompatibleDevice() {
        return getCompatibleDevice() != null;
    }

    /**
     * Returns the first FTDI device in the manager's list, or null when there is none or no USB
     * service. With two adapters attached, the choice follows the map's iteration order.
     */
    public UsbDevice getCompatibleDevice() {
        if (mUsbManager == null) {
            return null;
        }
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (device.getVendorId() == FTDI_VENDOR_ID) {
                return device;
            }
        }
        return null;
    }

    public UsbManager getUsbManager() {
        return mUsbManager;
    }
}
