/*
 * Checks HealthApp's start-up work and platform queries under Robolectric, which creates the
 * application from the manifest before each test, so initApp is already recorded when a test
 * begins. Tests cover the initApp arguments and the Bluetooth receiver set up at creation, and the
 * screen-off wake-up in kiosk mode. They also cover version and device info, permission sets, the
 * CPU wake lock, rebuilding the static instance, and the static pending-notification list.
 */
package com.ralnovio.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.dalnozo.network.Network;

import engine.Engine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HealthAppTest {
    private final HealthApp app = (HealthApp) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Engine.reset();
    }

    @Test
    public void onCreateInitialisesEngineBluetoothAndNotificationIcon() {
        Engine.Call init = Engine.last("HealthApp.initApp");
        assertSame(app, init.arg(0));
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, init.arg(2));
        assertEquals(app.getApplicationInfo().publicSourceDir, init.arg(3));
        assertEquals(app.getApplicationInfo().sourceDir, init.arg(5));
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), init.arg(6));
        // The loop passes if any registered receiver's filter has the Bluetooth state-change
        // action.
        boolean btListener = false;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            btListener |= w.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }
        assertTrue(btListener);
        assertEquals(R.drawable.icon, Network.m_nDefaultSmallIconID);
    }

    @Test
    public void screenOffWakesDeviceOnlyInKioskAlwaysOnMode() {
        Engine.answer("HealthActivity.isKioskModeActive", true);
        // Kiosk mode alone does not wake the screen on ACTION_SCREEN_OFF, so no wake lock is
        // created.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowPowerManager.getLatestWakeLock());

        Engine.answer("HealthActivity.isKioskAlwaysOnModeActive", true);
        // With always-on kiosk mode active too, a wake lock tagged wakeup is acquired once and is
        // no longer held after the looper runs.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertFalse(lock.isHeld());
        assertEquals("wakeup", shadowOf(lock).getTag());
        assertEquals(1, shadowOf(lock).getTimesHeld());
    }

    @Test
    public void platformQueries() throws Exception {
        // The build version comes from the package info; once the package is removed from the
        // package manager, GetBuildVersion returns an empty string.
        assertEquals("1.0.1", app.GetBuildVersion());
        assertEquals(Build.VERSION.RELEASE, app.GetPlatformVersion());
        assertEquals(35, app.GetPlatformVersionNumber());
        JSONObject info = new JSONObject(app.GetPlatformInfoJSON());
        assertEquals(Build.MODEL, info.getString("model"));
        assertTrue(info.getJSONArray("abis").length() > 0);
        // With a phone count of 2, the IMEI object is still empty.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneCount(2);
        assertEquals("{\"IMEI\":{}}", app.GetPlatformImei());

        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        assertEquals("", app.GetBuildVersion());
    }

    @Test
    public void hasPermissionNeedsEveryPermissionOfTheSet() {
        // Code 99 passes with nothing granted, while code 20 needs BODY_SENSORS and passes once it
        // is granted.
        assertTrue(app.hasPermission(99));
        assertFalse(app.hasPermission(20));
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        assertTrue(app.hasPermission(20));
    }

    @Test
    public void cpuWakeLockIsAcquiredAndReleased() {
        // Releasing first drops any lock an earlier test left held, and must not fail when none
        // is; the lock from acquire then stays held until it is released.
        app.releaseCPUWakeLock();
        app.acquireCPUWakeLock();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        app.releaseCPUWakeLock();
        assertFalse(lock.isHeld());
    }

    @Test
    public void restoreHealthAppOnlyWithoutInstance() throws Exception {
        // With the instance already set, restoreHealthApp keeps it and does not run initApp again;
        // after the static field is cleared, the instance is rebuilt and initApp runs a second
        // time.
        HealthApp.restoreHealthApp(app);
        assertSame(app, HealthApp.getInstance());
        assertEquals(1, Engine.calls("HealthApp.initApp").size());

        Field instance = HealthApp.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        HealthApp.restoreHealthApp(app);
        assertNotNull(HealthApp.getInstance());
        assertEquals(2, Engine.calls("HealthApp.initApp").size());
    }

    @Test
    public void pendingNotificationsAreCopiedAndCleared() {
        // The list is static, so it is cleared before use.
        HealthApp.clearPendingGCMNotification();
        HealthApp.addPendingGCMNotification("a");
        // getPendingGCMNotifications returns a copy: clearing the list afterwards leaves the copy
        // with its one entry.
        java.util.ArrayList<String> copy = HealthApp.getPendingGCMNotifications();
        HealthApp.clearPendingGCMNotification();
        assertEquals(1, copy.size());
        assertTrue(HealthApp.getPendingGCMNotifications().isEmpty());
    }
}
