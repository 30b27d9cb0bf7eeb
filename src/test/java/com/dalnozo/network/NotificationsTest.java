/*
 * Checks the notification side of Network under Robolectric. buildNotification turns a JSON string
 * into a Notification and its channel. showTrayNotification posts it with an id taken from the
 * JSON or from the static counter Network.m_nNotificationID, and onReceive forwards taps on
 * content and button intents to Engine as Network.onNotificationAction calls. Results are read
 * through the shadow NotificationManager and the intents saved inside PendingIntents. The counter
 * and Engine's recorded calls are static, so tearDown restores both after every test, and expected
 * ids such as 1000 and call counts then hold in any order.
 */
package com.dalnozo.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        Engine.reset();
        // The tray test expects the first id-less notification to get 1000 and the next 1001, so
        // the counter must start at 1000 again after any test that advanced it.
        Network.m_nNotificationID = 1000;
    }

    /**
     * Polls up to 300 times with a 10 ms sleep, about three seconds, and returns null on timeout.
     * A notification that appears only after showTrayNotification has returned is still found.
     */
    private Notification waitForNotification(int id) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Notification n = shadowOf(nm).getNotification(id);
            if (n != null) {
                return n;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void buildNotificationFollowsItsJson() throws Exception {
        Notification n = Network.buildNotification(app, "{\"title\":\"Reminder\",\"text\":\"Take a reading\","
                + "\"channelId\":\"readings\",\"channelName\":\"Readings\",\"channelDescription\":\"About readings\","
                + "\"ongoing\":true,\"actionId\":3,\"actionExtra\":\"x\",\"buttons\":[{\"actionId\":4,\"title\":\"Done\",\"actionExtra\":\"y\"},{\"actionId\":5,\"title\":\"Later\",\"actionExtra\":\"z\"}]}");
        assertEquals("Reminder", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Take a reading", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("readings", n.getChannelId());
        // buildNotification also creates the channel, so it can be read back from the manager by
        // its channelId. Without "playSound" in the JSON the channel has no sound.
        NotificationChannel channel = nm.getNotificationChannel("readings");
        assertEquals("About readings", channel.getDescription());
        assertNull(channel.getSound());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The group is the package name plus "." plus the channelId, so here it ends in
        // ".readings".
        assertEquals(app.getPackageName() + ".readings", n.getGroup());
        // The content intent carries NOTIFICATION_ACTION and the JSON's actionId 3, while each
        // button gets its own intent with its own actionId and actionExtra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Network.NOTIFICATION_ACTION, open.getAction());
        assertEquals(3, open.getIntExtra(Network.EXTRA_NOTIFICATION_ACTION_ID, 0));
        assertEquals(2, n.actions.length);
        assertEquals("Done", n.actions[0].title.toString());

        // The buttons are clicked out of order to show that each intent keeps its own pair: the
        // second gives {5, "z"} and the first gives {4, "y"}.
        new Network().onReceive(app, shadowOf(n.actions[1].actionIntent).getSavedIntent());
        assertArrayEquals(new Object[]{5, "z"}, Engine.last("Network.onNotificationAction").args);
        new Network().onReceive(app, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertArrayEquals(new Object[]{4, "y"}, Engine.last("Network.onNotificationAction").args);
        // An intent whose action is not NOTIFICATION_ACTION is ignored, so the count stays at the
        // two button clicks.
        new Network().onReceive(app, new Intent("com.dalnozo.health.extra.healthservice.NOTIFACTION_ACTION_old"));
        assertEquals(2, Engine.calls("Network.onNotificationAction").size());

        // A second build with a new actionExtra must not reuse the first content intent's extras,
        // so "w" has to replace "x".
        Notification again = Network.buildNotification(app, "{\"channelId\":\"c\",\"actionId\":3,\"actionExtra\":\"w\"}");
        assertEquals("w", shadowOf(again.contentIntent).getSavedIntent().getStringExtra(Network.EXTRA_NOTIFICATION_ACTION_DATA));
    }

    @Test
    public void longTextBecomesBigTextAndPlainNotificationAutoCancels() {
        String text = "This reminder text is forty characters or longer.";
        // The 49-character text lands in both the big-text and the plain text extras, and
        // "playSound":true gives channel "c" a sound.
        Notification n = Network.buildNotification(app, "{\"text\":\"" + text + "\",\"channelId\":\"c\",\"playSound\":true}");
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Without "ongoing", the notification cancels itself when tapped.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertNotNull(nm.getNotificationChannel("c").getSound());
        // With no actionId in the JSON, the content intent is built without NOTIFICATION_ACTION.
        assertNull(shadowOf(n.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void notificationIdDefaults() {
        // An id above zero is used as given. Zero, a negative id, a missing id and unparsable JSON
        // all fall back to the second argument.
        assertEquals(5, Network.getNotificationID("{\"id\":5}", 1));
        assertEquals(1, Network.getNotificationID("{\"id\":0}", 1));
        assertEquals(1, Network.getNotificationID("{\"id\":-2}", 1));
        assertEquals(1, Network.getNotificationID("{}", 1));
        assertEquals(1, Network.getNotificationID("not json", 1));
    }

    @Test
    public void trayNotificationsUseIdsAndSuppressDuplicates() throws Exception {
        // Returns true, and with no "id" the post takes counter value 1000.
        assertTrue(Network.showTrayNotification(app, "{\"title\":\"a\",\"channelId\":\"c\",\"actionId\":11}"));
        assertNotNull(waitForNotification(1000));
        Network.showTrayNotification(app, "{\"id\":7,\"title\":\"b\",\"channelId\":\"c\"}");
        assertNotNull(waitForNotification(7));
        // This second id-less post takes 1001, after which the counter reads 1002. The JSON id 7
        // posted in between does not advance it.
        Network.showTrayNotification(app, "{\"title\":\"y\",\"channelId\":\"c\",\"actionId\":12}");
        Intent open = shadowOf(waitForNotification(1001).contentIntent).getSavedIntent();
        assertEquals(12, open.getIntExtra(Network.EXTRA_NOTIFICATION_ACTION_ID, 0));
        assertEquals(1002, Network.m_nNotificationID);

        // With "allowDuplicate":false and id 7 already shown, the call still returns true but
        // leaves the notification titled "b". The 100 ms sleep gives any late post time to appear
        // before the title is checked.
        assertTrue(Network.showTrayNotification(app, "{\"id\":7,\"title\":\"c\",\"channelId\":\"c\",\"allowDuplicate\":false}"));
        Thread.sleep(100);
        assertEquals("b", shadowOf(nm).getNotification(7).extras.getString(Notification.EXTRA_TITLE));

        // Removal is polled the same way as posting, for up to about three seconds.
        Network.removeTrayNotification(app, 7);
        for (int i = 0; i < 300 && shadowOf(nm).getNotification(7) != null; i++) {
            Thread.sleep(10);
        }
        assertNull(shadowOf(nm).getNotification(7));
    }

    @Test
    public void scheduledNotificationAlarmReachesAlarmReceiver() throws Exception {
        // The argument is an absolute time in milliseconds, and the alarm is scheduled at exactly
        // that value.
        assertTrue(Network.CreateNotificationAt(app, 1_800_000_000_000L));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(1_800_000_000_000L, alarm.triggerAtTime);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.dalnozo.ALARM_ALERT", intent.getAction());
        // The data URI carries the trigger time, 1800000000000, after its scheme.
        assertEquals("SMM://1800000000000", intent.getDataString());
        // The intent names the app's own package and resolves to the app's AlarmReceiver, so the
        // broadcast is delivered to that receiver.
        assertEquals(app.getPackageName(), intent.getPackage());
        assertEquals("com.ralnovio.diary.AlarmReceiver",
                app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
    }
}
