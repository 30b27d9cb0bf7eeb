package com.dalnozo.logger;

import android.util.Log;

/**
 * Log lines of the app under one tag, and the hex forms used for device data and addresses.
 */
public class Logger {
    /**
     * Every line of the app is logged under this tag.
     */
    private static final String TAG = "health";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static void str(String message) {
        Log.i(TAG, message);
    }

    public static void err(String message) {
        Log.e(TAG, message);
    }

    public static void err(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    /**
     * Capital hex digits with a space between bytes, e.g. "0A FF".
     */
    public static String bytesToHex(byte[] bytes) {
        return toHex(bytes, " ");
    }

    /**
     * Capital hex digits without separators, e.g. "0AFF".
     */
    public static String bytesToHexNoSpaces(byte[] bytes) {
        return toHex(bytes, "");
    }

    private static String toHex(byte[] bytes, String separator) {
        // A null array gives the same empty string as an empty one.
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // Example: byte -6 shifted right sign-extends to -1, and masking gives 15, 'F'. The
            // low nibble is 10, 'A', so the byte is "FA".
            sb.append(HEX[(bytes[i] >> 4) & 0x0f]).append(HEX[bytes[i] & 0x0f]);
        }
        return sb.toString();
    }
}
