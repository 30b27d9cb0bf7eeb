/*
 * Keeps one process-wide holder for three ANT+ scan controller fields, which other code sets and
 * reads. It also checks whether the ANT+ plugins package is installed before any scan is
 * requested.
 */
package com.dalnozo.ant;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

/**
 * Holds the running ANT+ scan controllers, one per device profile.
 */
public class ANTManager {
    /**
     * The ANT+ plugins service, which every scan controller is requested from.
     */
    static final String ANT_PLUGINS_PACKAGE = "com.dsi.ant.plugins.antplus";

    public enum DeviceType {
        BPM, HRM, WEIGHT
    }

    private static ANTManager instance;

    /**
     * Volatile so that a controller stored on one thread is seen by the others; all three start
     * out null.
     */
    public volatile AsyncScanController mBPScanController = null;
    public volatile AsyncScanController mHRScanController = null;
    public volatile AsyncScanController mWSScanController = null;

    /**
     * Creates the single instance on first use; synchronized so two threads calling at once cannot
     * each create one.
     */
    public static synchronized ANTManager GetInstance() {
        if (instance == null) {
            instance = new ANTManager();
        }
        return instance;
    }

    /**
     * Availability is judged only by whether the package manager knows the plugins package:
     * NameNotFoundException means it is not installed, and flag 0 asks for no extra package
     * details.
     */
    public static boolean isANTAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ANT_PLUGINS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
