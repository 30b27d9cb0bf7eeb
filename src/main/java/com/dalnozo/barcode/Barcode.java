/*
 * Connects a native listener to a barcode screen. init keeps a context, setListener keeps a native
 * pointer, startScan launches BarcodeActivity, and onResult and onError pass outcomes to native
 * code with that pointer. The fields are static, so one listener serves every scan, and startScan
 * returns false until init has received a non-null context.
 */
package com.dalnozo.barcode;

import android.content.Context;
import android.content.Intent;

public class Barcode {
    private static Context m_context = null;
    private static long m_nListenerPtr = 0;

    public Barcode() {
    }

    public static void onResult(String sResult) {
        // Uses the pointer setListener last stored, which is 0 before any call.
        onResult(m_nListenerPtr, sResult);
    }

    public static void onError(int nError) {
        onError(m_nListenerPtr, nError);
    }

    public static void init(Context context) {
        // Stores the application context rather than the caller's context, so the static field
        // does not hold the passed object.
        m_context = context != null ? context.getApplicationContext() : null;
    }

    public static void setListener(long nListenerPtr) {
        m_nListenerPtr = nListenerPtr;
    }

    public static boolean startScan(int nKind) {
        if (m_context == null) {
            return false;
        } else {
            Intent intent = new Intent(m_context, BarcodeActivity.class);
            // m_context is the application context, which starts activities only in a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            m_context.startActivity(intent);
            return true;
        }
    }

    private static native void onResult(long nListenerPtr, String sResult);

    private static native void onError(long nListenerPtr, int nError);
}
