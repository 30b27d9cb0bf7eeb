package com.dalnozo.SmartLock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmartLockTest {
    private Activity activity;
    private SmartLock lock;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(SmartLock.class, "mClient", null);
        for (Credential saved : Auth.CredentialsApi.getSavedCredentials()) {
            Auth.CredentialsApi.delete(null, saved);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        lock = SmartLock.create(activity);
        lock.setListener(95);
    }

    @After
    public void tearDown() {
        Engine.reset();
        GoogleApiAvailability.setAvailabilityForTest(ConnectionResult.SUCCESS);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectReportsInitialisation() {
        lock.connect();
        idle();
        assertArrayEquals(new Object[]{95L, true}, Engine.last("SmartLock.onInitializationFinished").args);
        GoogleApiAvailability.setAvailabilityForTest(ConnectionResult.SERVICE_DISABLED);
        lock.connect();
        idle();
        assertArrayEquals(new Object[]{95L, false}, Engine.last("SmartLock.onInitializationFinished").args);
    }

    @Test
    public void savedCredentialsAreReadBackAndDeleted() {
        lock.saveCredentials("anna", "secret");
        assertArrayEquals(new Object[]{95L, false}, Engine.last("SmartLock.onSaveResult").args);
        lock.connect();
        lock.saveCredentials("anna", "secret");
        idle();
        assertArrayEquals(new Object[]{95L, true}, Engine.last("SmartLock.onSaveResult").args);
        lock.readCredentials();
        idle();
        assertArrayEquals(new Object[]{95L, true, "anna", "secret"}, Engine.last("SmartLock.onReadResult").args);

        lock.deleteCredentials("anna", "secret");
        lock.readCredentials();
        idle();
        assertArrayEquals(new Object[]{95L, false, null, null}, Engine.last("SmartLock.onReadResult").args);
        lock.disable();
        assertFalse(Auth.CredentialsApi.isAutoSignInEnabled());
    }

    @Test
    public void severalCredentialsArePickedThroughTheResolution() {
        lock.connect();
        lock.saveCredentials("anna", "a");
        lock.saveCredentials("ben", "b");
        lock.readCredentials();
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(22344, picker.requestCode);
        Credential ben = Auth.CredentialsApi.getSavedCredentials().get(1);
        SmartLock.onActivityResult(22344, Activity.RESULT_OK, new Intent().putExtra("com.google.android.gms.credentials.Credential", ben));
        assertArrayEquals(new Object[]{95L, true, "ben", "b"}, Engine.last("SmartLock.onReadResult").args);
        SmartLock.onActivityResult(22344, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Object[]{95L, false, null, null}, Engine.last("SmartLock.onReadResult").args);

        SmartLock.onActivityResult(38723, Activity.RESULT_OK, null);
        assertArrayEquals(new Object[]{95L, true}, Engine.last("SmartLock.onSaveResult").args);
        assertTrue(Engine.calls("SmartLock.onSaveResult").size() == 3);
    }
}
