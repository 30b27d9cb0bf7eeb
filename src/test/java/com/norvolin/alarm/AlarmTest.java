/*
 * Tests Alarm, which schedules an exact wake-up from a JSON description and keeps that JSON in
 * default SharedPreferences under "alarm_" plus its id. As a BroadcastReceiver, it turns a fired
 * alarm into an Engine call and a notification with buttons. Button intents come back to the same
 * receiver, which reports the click, removes the notification and may start an activity depending
 * on Engine's answer. cancelAll undoes scheduling, storage and display together.
 */
package com.norvolin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * "time" is in seconds, so this alarm fires at 1800000000 × 1000 = 1800000000000 ms. The
     * button ids 1 and 2 end up in the notification's action intents.
     */
    private static final String JSON = "{\"id\":\"pill\",\"time\":1800000000,\"title\":\"Pill\",\"body\":\"Take one\","
            + "\"buttons\":[{\"btn\":\"Taken\",\"id\":1},{\"btn\":\"Later\",\"id\":2}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @After
    public void tearDown() {
        Engine.reset();
    }

    @Test
    public void setSchedulesExactWakeUpAndStoresJson() {
        assertTrue(Alarm.set(app, JSON));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1_800_000_000_000L, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        // The JSON is stored unchanged under "alarm_" plus the id.
        assertEquals(JSON, PreferenceManager.getDefaultSharedPreferences(app).getString("alarm_pill", null));

        // Without an "id", or with unparsable JSON, set returns false and stores nothing, so only
        // the "pill" entry remains.
        assertFalse(Alarm.set(app, "{\"time\":1800000000}"));
        assertFalse(Alarm.set(app, "broken"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getAll().size());
    }

    @Test
    public void alarmsAreKeptApartByIdAndReplacedById() {
        // Alarms with the same id replace each other: the third call reuses "pill" with a later
        // time, so only "pill" and "walk" stay scheduled.
        Alarm.set(app, JSON);
        Alarm.set(app, JSON.replace("pill", "walk"));
        Alarm.set(app, JSON.replace("1800000000", "1800000600"));
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmTellsEngineAndShowsItsNotification() {
        Alarm.set(app, JSON);
        // The alarm's own PendingIntent is delivered by hand, as AlarmManager would deliver it on
        // firing.
        new Alarm().onReceive(app, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
        assertEquals("pill", Engine.last("Alarm.onAlarm").arg(0));
        // The notification is posted with the alarm id as its tag and 1 as its id.
        Notification n = shadowOf(nm).getNotification("pill", 1);
        assertEquals("Pill", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Take one", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, n.actions.length);
        // A button's action is "btnAction" plus the alarm id plus "_" plus the button id, here
        // "btnActionpill_2".
        assertEquals("btnActionpill_2", shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void buttonClickClosesNotificationAndMayLaunchActivity() {
        // the alarm's broadcast starts the process: no activity has been created
        Alarm.m_strPackageName = Alarm.m_strActivityClassName = "";
        // Both names are cleared before onCreate, so the activity started at the end must be found
        // without values left by an earlier activity.
        app.onCreate();
        Alarm.set(app, JSON);
        new Alarm().onReceive(app, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
        Notification n = shadowOf(nm).getNotification("pill", 1);

        // Clicking "Taken" reports button id 1 as the second argument and removes the
        // notification. It starts nothing while Engine gives no true answer.
        new Alarm().onReceive(app, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertEquals(1, Engine.last("Alarm.onAlarmClick").arg(1));
        assertNull(shadowOf(nm).getNotification("pill", 1));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once Engine answers true, a click starts the activity. A plain Intent with the button's
        // action string is handled like the button's own intent.
        Engine.answer("Alarm.onAlarmClick", true);
        new Alarm().onReceive(app, new Intent("btnActionpill_2"));
        assertEquals("com.ralnovio.diary.HealthActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelAllCancelsRemovesAndCloses() {
        Alarm.set(app, JSON);
        new Alarm().onReceive(app, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
        // After cancelAll, no alarm is scheduled, no JSON is stored and no notification is shown.
        Alarm.cancelAll(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertNull(shadowOf(nm).getNotification("pill", 1));
    }
}
