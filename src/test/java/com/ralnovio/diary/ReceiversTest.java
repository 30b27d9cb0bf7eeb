/*
 * Robolectric tests of the app's receivers and of GcmListenerService. Each test delivers an
 * intent, either by broadcasting through the application or by calling the component directly, and
 * then checks two things: the Engine calls recorded, and the services or activities the shadow
 * application saw started. tearDown resets Engine so recorded calls and answers do not leak
 * between tests.
 */
package com.ralnovio.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final HealthApp app = (HealthApp) RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    @After
    public void tearDown() {
        Engine.reset();
    }

    /**
     * sendBroadcast only queues delivery on the main looper; idling it runs the receivers before
     * the test checks anything.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsServiceAndKioskActivity() {
        Engine.answer("HealthService.areBackgroundOperationsEnabled", true);
        Engine.answer("HealthActivity.isKioskModeActive", true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot is reported to Engine as event code 0.
        assertArrayEquals(new Object[]{0}, Engine.last("SystemEventReceiver.OnSystemEvent").args);
        // The service start and the activity both follow from the two answers set above.
        assertEquals(HealthService.ACTION_START, shadowApp.getNextStartedService().getAction());
        assertEquals(HealthActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timeZoneChangeReportsItsCodeAndEmptyActionIsIgnored() {
        broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // A time zone change is event code 1 and, with no answers set, starts nothing.
        assertArrayEquals(new Object[]{1}, Engine.last("SystemEventReceiver.OnSystemEvent").args);
        assertNull(shadowApp.getNextStartedService());
        assertNull(shadowApp.getNextStartedActivity());

        new SystemEventReceiver().onReceive(app, new Intent(""));
        // The call count stays at 1, so an empty action is not reported.
        assertEquals(1, Engine.calls("SystemEventReceiver.OnSystemEvent").size());
    }

    @Test
    public void alarmAlertStartsServiceThenReachesEngine() throws Exception {
        // The intent carries data with the SMM scheme, so it goes through
        // Launch.toManifestReceivers, whose matching includes the data scheme.
        Launch.toManifestReceivers(new Intent("com.dalnozo.ALARM_ALERT", Uri.parse("SMM://1000")));
        assertEquals(HealthService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertNotNull(Engine.last("AlarmReceiver.OnAlarm"));
    }

    @Test
    public void backgroundSensorAlarmDoesNothingFromLollipop() {
        // The explicit class delivers the intent to BackgroundSensorAlarmReceiver alone, and no
        // service start is recorded.
        broadcast(new Intent("com.dalnozo.UPDATE_SENSOR").setClass(app, BackgroundSensorAlarmReceiver.class));
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void pushMessageFieldsReachEngine() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender").putExtra("tag", "t").putExtra("message", "hello")
                .putExtra("protocol", "https://").putExtra("host", "example.org").putExtra("port", "8443")
                .putExtra("state", "new");
        Robolectric.buildService(GcmListenerService.class, event).create().startCommand(0, 1);
        assertArrayEquals(new Object[]{"t", "hello", "https://example.org:8443", null, null, null, "new"},
                Engine.last("GcmListenerService.onGCMMessageReceived").args);

        event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("host", "example.org");
        Robolectric.buildService(GcmListenerService.class, event).create().startCommand(0, 2);
        // With only the host given, the address argument is null rather than a partial address.
        assertNull(Engine.last("GcmListenerService.onGCMMessageReceived").arg(2));
    }

    @Test
    public void pushTokensReachEngine() {
        new GcmListenerService().onNewToken("token-1");
        assertEquals("token-1", Engine.last("GcmListenerService.setGCMRegistrationID").arg(0));
        Launch.activity(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // Launching the activity hands a registration id to Engine again.
        assertNotNull(Engine.last("GcmListenerService.setGCMRegistrationID").arg(0));
    }
}
