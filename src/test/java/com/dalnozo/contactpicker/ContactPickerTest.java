/*
 * Robolectric test of ContactPicker's pick flow. A fake provider answers queries under the
 * contacts authority, a pick is started from a plain activity, and results are fed back through
 * onActivityResult. The test then checks the callbacks that Engine records. The picker's static
 * init and listener and Engine's call log persist across calls, so tearDown clears the log after
 * each test.
 */
package com.dalnozo.contactpicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {
    /** The system contacts provider, holding one phone entry. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow whatever projection the picker asks for; addRow below supplies two
            // values, so a projection of any other width makes MatrixCursor throw
            // IllegalArgumentException.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only a URI whose last segment is 1 yields the row; a URI ending in 2 gets an empty
            // cursor, which the picker must report as CPERR_ERROR.
            if (uri.getLastPathSegment().equals("1")) {
                cursor.addRow(new Object[]{"Dr Smith", "+44 20 7946 0000"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        Engine.reset();
    }

    @Test
    public void pickedContactReachesEngine() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContactPicker.init(activity);
        // The listener id comes back as the first callback argument, widened to a long: 4L in the
        // assertion below.
        ContactPicker.setListener(4);
        assertTrue(ContactPicker.pickContact());
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());

        // The phone content URI plus segment 1 matches the one row the fake provider returns.
        Uri chosen = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1");
        ContactPicker.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(chosen));
        assertArrayEquals(new Object[]{4L, "Dr Smith", "+44 20 7946 0000"}, Engine.last("ContactPicker.onContactPicked").args);

        // A cancelled pick with no data intent must produce CPERR_CANCEL.
        ContactPicker.onActivityResult(pick.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(ContactPicker.CPERR_CANCEL, Engine.last("ContactPicker.onError").arg(1));
        ContactPicker.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(chosen, "2")));
        assertEquals(ContactPicker.CPERR_ERROR, Engine.last("ContactPicker.onError").arg(1));

        // With no activity set, pickContact cannot start anything and must return false.
        ContactPicker.init(null);
        assertFalse(ContactPicker.pickContact());
    }
}
