package com.dalnozo.logger;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import java.io.File;

public class Utils {
    /**
     * Result of a transport operation; its ordinal is what the engine receives.
     */
    public enum TransportOperationResult {
        /**
         * Reordering or inserting constants changes the numbers the engine receives.
         */
        OK, ERROR, BLUETOOTH_OPERATION_TIMEOUT, BLUETOOTH_OPERATION_ERROR
    }

    /**
     * These request codes are also the keys of getPermissionsList.
     */
    public static final int REQUEST_BLUETOOTH_PERMISSIONS = 10;
    public static final int REQUEST_BODY_SENSORS = 20;

    /**
     * Volatile so a change made on one thread is seen by others.
     */
    private static volatile boolean m_bBackgroundOperationsEnabled = false;

    /**
     * The app's directory on external storage, or its private files directory when there is no
     * external storage.
     */
    public static String getExternalStorageDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // Does nothing when the directory already exists.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The permissions of a permission set; an unknown set gives an empty array.
     */
    public static String[] getPermissionsList(int permissions) {
        // Every call returns a new array.
        switch (permissions) {
            case REQUEST_BLUETOOTH_PERMISSIONS:
                // Discovery needs location; from Android 12 scanning and connecting need their own
                // permissions too.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                }
                return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            case REQUEST_BODY_SENSORS:
                return new String[]{Manifest.permission.BODY_SENSORS};
            default:
                return new String[0];
        }
    }

    public static void setAreBackgroundOperationsEnabled(boolean enabled) {
        m_bBackgroundOperationsEnabled = enabled;
    }
}
