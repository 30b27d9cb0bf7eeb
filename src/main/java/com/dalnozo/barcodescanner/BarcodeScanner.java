/*
 * Starts an external scanner app through the scan intent action on the activity given to init, and
 * passes its outcome to a native listener. startScan needs init first and returns false without an
 * activity. onActivityResult handles only request code N_BCS_REQUEST. It turns a successful result
 * into content and format strings and reports a cancel as BCSERR_CANCEL. An OK result that lacks
 * the scan action becomes BCSERR_ERROR.
 */
package com.dalnozo.barcodescanner;

import android.app.Activity;
import android.content.Intent;

import com.dalnozo.logger.Logger;

public class BarcodeScanner {
    static final int N_BCS_REQUEST = 5000;
    static final int BCK_BAR = 0;
    static final int BCK_QR = 1;
    static final int BCSERR_CANCEL = 1;
    static final int BCSERR_NO_APP = 2;
    static final int BCSERR_ERROR = 3;
    private static String SCANNER_ACTION = "com.google.zxing.client.android.SCAN";

    private static Activity m_activity;
    private static long m_nListenerPtr;

    public static void init(Activity activity) {
        m_activity = activity;
    }

    public static void setListener(long nListenerPtr) {
        m_nListenerPtr = nListenerPtr;
    }

    public static boolean startScan(int nKind) {
        if (m_activity == null) {
            return false;
        }
        else {
            Intent intent = new Intent(SCANNER_ACTION);
            // For any nKind other than BCK_BAR or BCK_QR, no SCAN_MODE extra is added, so the
            // intent carries only the action.
            if (nKind == BCK_BAR) {
                intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
            }
            else if (nKind == BCK_QR) {
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            }

            try {
                m_activity.startActivityForResult(intent, N_BCS_REQUEST);
                return true;
            }
            catch (Exception exc) {
                if (m_nListenerPtr != 0) {
                    onError(m_nListenerPtr, BCSERR_NO_APP);
                }
                Logger.str(exc.toString());
                return false;
            }
        }
    }

    public static void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
        // Results with another request code, or any result while no listener pointer is set, are
        // ignored without logging.
        if (nRequestCode == N_BCS_REQUEST && m_nListenerPtr != 0) {
            Logger.str("BarcodeScanner.onActivityResult: " + nResultCode);
            // A cancel is reported as BCSERR_CANCEL; any other code except RESULT_OK is dropped
            // without a callback.
            if (nResultCode == Activity.RESULT_CANCELED) {
                onError(m_nListenerPtr, BCSERR_CANCEL);
            } else if (nResultCode == Activity.RESULT_OK) {
                // getAction is checked for null before equals. A result intent without the
                // scanner's action counts as an error even with RESULT_OK.
                if (data != null && data.getAction() != null && data.getAction().equals(SCANNER_ACTION)) {
                    String sContent = data.getStringExtra("SCAN_RESULT");
                    String sFormat = data.getStringExtra("SCAN_RESULT_FORMAT");
                    onResult(m_nListenerPtr, sContent, sFormat);
                }
                else {
                    onError(m_nListenerPtr, BCSERR_ERROR);
                }
            }
        }
    }

    private static native void onResult(long nListenerPtr, String sContent, String sFormat);

    private static native void onError(long nListenerPtr, int nError);
}
