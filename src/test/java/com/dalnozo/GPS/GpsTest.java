/*
 * Robolectric test for GPS. It feeds simulated locations to the shadow LocationManager and counts
 * the GPS.onLocation calls recorded by Engine to check which fixes GPS passes on. Engine.reset
 * after each test clears those records.
 */
package com.dalnozo.GPS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @After
    public void tearDown() {
        Engine.reset();
    }

    /**
     * Idling the main looper delivers the location before the next assertion; longitude is always
     * 8.5.
     */
    private void fix(String provider, long time, float accuracy, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(8.5);
        location.setTime(time);
        location.setAccuracy(accuracy);
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int reports() {
        return Engine.calls("GPS.onLocation").size();
    }

    @Test
    public void betterFixesReachEngine() {
        // A null context cannot start, so start reports false.
        assertFalse(GPS.create(null).start());
        GPS gps = GPS.create(app);
        gps.setListener(80);
        assertTrue(gps.start());
        // Runs the queued start so updates are registered before any fix arrives.
        shadowOf(Looper.getMainLooper()).idle();

        fix(LocationManager.GPS_PROVIDER, 1_000_000, 10, 47.376887);
        assertEquals(80L, Engine.last("GPS.onLocation").arg(0));
        // Degrees arrive as millionths, so 47.376887 becomes 47376887 and 8.5 becomes 8500000. The
        // 10 m accuracy arrives as 10000.
        assertArrayEquals(new int[]{47376887, 8500000, Integer.MIN_VALUE, Integer.MIN_VALUE, 10000}, (int[]) Engine.last("GPS.onLocation").arg(1));
        fix(LocationManager.NETWORK_PROVIDER, 1_010_000, 500, 47.1);
        // This fix is 10 s newer but from another provider, with 500 m accuracy against 10 m, so
        // it is dropped.
        assertEquals("older-by-accuracy network fix", 1, reports());
        fix(LocationManager.GPS_PROVIDER, 1_020_000, 150, 47.2);
        // At 150 m against the last 10 m it is 140 m worse, but it is 20 s newer and from the same
        // provider, so it counts.
        assertEquals("newer fix of the same provider within 200 m", 2, reports());
        fix(LocationManager.NETWORK_PROVIDER, 1_030_000, 5, 47.3);
        // 5 m beats the previous 150 m, so a fix from another provider is accepted.
        assertEquals("more accurate fix", 3, reports());
        fix(LocationManager.GPS_PROVIDER, 900_000, 1, 47.4);
        // 900_000 is 130 s before the last accepted 1_030_000, so even 1 m accuracy is ignored.
        assertEquals("fix older by more than a minute", 3, reports());
        fix(LocationManager.NETWORK_PROVIDER, 1_100_000, 900, 47.5);
        // 70 s after 1_030_000, so the 900 m accuracy no longer keeps it out.
        assertEquals("fix newer by more than a minute", 4, reports());

        gps.stop();
        fix(LocationManager.GPS_PROVIDER, 2_000_000, 1, 47.6);
        // After stop, no update reaches the engine.
        assertEquals(4, reports());

        // a stop before the queued start ran leaves nothing registered
        gps.start();
        gps.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Checked after idling, so a start still waiting in the queue would have registered by
        // now.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
