/*
 * Static bridge between native code and the system contact picker. init stores the activity,
 * setListener stores the native listener pointer, and pickContact launches ACTION_PICK on phone
 * entries. The host activity must forward onActivityResult here. The chosen entry's display name
 * and number then go to onContactPicked, or a CPERR code goes to onError. A listener pointer of 0
 * means nothing is reported.
 */
package com.dalnozo.contactpicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dalnozo.logger.Logger;

/**
 * Static bridge that opens the system contact picker and hands the chosen contact's name and phone
 * number to the native listener.
 */
public class ContactPicker {
    static final int REQUEST_CONTACT = 5300;
    static final int CPERR_CANCEL = 1;
    static final int CPERR_NO_APP = 2;
    static final int CPERR_ERROR = 3;

    private static Activity m_activity = null;
    /**
     * Native handle passed back unchanged in each native call; 0 turns off all reporting.
     */
    private static long m_nListenerPtr = 0;

    public static void init(Activity activity) {
        m_activity = activity;
    }

    public static void setListener(long nListenerPtr) {
        m_nListenerPtr = nListenerPtr;
    }

    public static boolean pickContact() {
        Logger.str("ContactPicker::pickContact()");
        if (m_activity == null) {
            return false;
        }
        // Picking from phone data rows means the returned URI points at one number row, which the
        // result query reads directly.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        try {
            m_activity.startActivityForResult(intent, REQUEST_CONTACT);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.str(e.toString());
            if (m_nListenerPtr != 0) {
                onError(m_nListenerPtr, CPERR_NO_APP);
            }
            return false;
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other requests through the same activity pass through untouched.
        if (requestCode != REQUEST_CONTACT || m_nListenerPtr == 0) {
            return;
        }
        Logger.str("ContactPicker.onActivityResult: " + resultCode);
        if (resultCode != Activity.RESULT_OK) {
            onError(m_nListenerPtr, CPERR_CANCEL);
            return;
        }
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = null;
        try {
            // Columns follow the projection order, so index 0 is the display name and index 1 is
            // the number.
            cursor = m_activity.getContentResolver().query(data.getData(), projection, null, null, null);
            // An empty result is reported as CPERR_ERROR rather than as a blank contact.
            if (cursor == null || !cursor.moveToFirst()) {
                onError(m_nListenerPtr, CPERR_ERROR);
                return;
            }
            onContactPicked(m_nListenerPtr, cursor.getString(0), cursor.getString(1));
        } catch (Exception e) {
            Logger.err("ContactPicker: unreadable result", e);
            onError(m_nListenerPtr, CPERR_ERROR);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static native void onContactPicked(long nListenerPtr, String sName, String sPhoneNumber);

    private static native void onError(long nListenerPtr, int nError);
}
