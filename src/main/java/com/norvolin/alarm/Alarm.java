/*
 * Schedules wall-clock alarms described by JSON strings (an "id", a "time" in seconds, a "title",
 * a "body" and optional "buttons"), and shows a notification when one fires. set hands a
 * PendingIntent from createPendingIntent to AlarmManager and stores the JSON in the default shared
 * preferences under the prefixed key, so cancelAll can rebuild identical PendingIntents later and
 * cancel them. onReceive handles two kinds of broadcast: the alarm itself, carrying the JSON in
 * the "options" extra, and notification button clicks whose action string encodes the alarm ID and
 * the button ID. Both kinds end in native callbacks. Notifications are tagged with the alarm ID
 * and number 1, which is how closeNotification finds them.
 */
package com.norvolin.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.dalnozo.logger.Logger;
import com.dalnozo.network.Network;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alarm extends BroadcastReceiver {

	/**
	 * Set from outside; while this or m_strPackageName is empty, a button click that asks for the
	 * activity launches nothing.
	 */
	public static String m_strActivityClassName = "";
	public static final String m_strBtnActionPrefix = "btnAction";
	public static String m_strPackageName = "";

	/**
	 * cancelAll treats every preference key that starts with this prefix as a stored alarm.
	 */
	private static final String m_strPrefix = "alarm_";

	/**
	 * Returns null only for a null context; unparseable JSON still yields an intent, with time 0
	 * from getTime and an empty ID. For example, id "7" and time 120 give a data URI ending in
	 * "120/7".
	 */
	static PendingIntent createPendingIntent(Context ctx, String strJSON) {
		if (ctx == null) {
			return null;
		}

		Context appCtx = ctx.getApplicationContext();
		// The data URI carries the alarm time and ID, so two alarms get distinct PendingIntents
		// while re-creating one with the same time and ID matches the scheduled one for cancel.
		String strID = "";
		try {
			strID = Network.getString(new JSONObject(strJSON), "id");
		} catch (Exception ex) {
		}
		Intent intent = new Intent("com.dalnozo.ALARM", Uri.parse("SMM://" + getTime(strJSON) + "/" + strID));
		intent.setClass(appCtx, Alarm.class);
		intent.putExtra("options", strJSON);

		// Request code and flags are both 0; because extras take no part in PendingIntent
		// matching, a re-creation that matches returns the existing PendingIntent with the extras
		// it was first made with.
		return PendingIntent.getBroadcast(appCtx, 0, intent, 0);
	}

	/**
	 * Returns true only when the JSON parses and has a non-empty "id". The alarm is handed to
	 * AlarmManager before those checks, so a false result does not unschedule it.
	 */
	static boolean set(Context ctx, String strJSON) {
		Logger.str("Alarm.set(" + strJSON + ")");
		if (ctx == null) {
			return false;
		}

		Context appCtx = ctx.getApplicationContext();

		AlarmManager am = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			return false;
		}

		// Seconds since the epoch; 0 when the JSON lacks "time" or does not parse.
		int nTime = getTime(strJSON);
		Logger.str("Alarm.set: time = " + nTime);
		Logger.str("Alarm.set: current time = " + System.currentTimeMillis());
		PendingIntent operation = createPendingIntent(appCtx, strJSON);
		// A wall-clock alarm that wakes the device; the newest available exact API is chosen per
		// SDK level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Multiplying by 1000L keeps the arithmetic in long, so a time such as 2,000,000,000
			// seconds does not overflow int.
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nTime * 1000L, operation);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, nTime * 1000L, operation);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, nTime * 1000L, operation);
		}

		// extract ID
		String strID;
		JSONObject jo = null;
		try {
			jo = new JSONObject(strJSON);
		} catch(Exception ex) {
		}

		if (jo == null) {
			return false;
		}

		try {
			strID = Network.getString(jo, "id");
		} catch (Exception ex) {
			return false;
		}
		// getString gives "" for a missing id
		if (strID.isEmpty()) {
			return false;
		}

		// save in preferences
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appCtx);
		// The alarm stored under this ID before, at another time, is cancelled as this one replaces it.
		String strOldJSON = sharedPref.getString(m_strPrefix + strID, null);
		// With stored time 100 and new time 200 the old PendingIntent (data "100/id") is
		// cancelled; with equal times the PendingIntents match, and scheduling it again has
		// already replaced the old alarm.
		if (strOldJSON != null && getTime(strOldJSON) != nTime) {
			am.cancel(createPendingIntent(appCtx, strOldJSON));
		}
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(m_strPrefix + strID, strJSON);
		// apply writes asynchronously; the in-memory preferences show the change at once.
		editor.apply();

		return true;
	}

	/**
	 * Each matching preference is removed, its alarm cancelled through a rebuilt PendingIntent and
	 * its notification closed; the removals are batched in one editor and committed after the
	 * loop.
	 */
	static void cancelAll(Context ctx) {
		if (ctx == null) {
			return;
		}

		Context appCtx = ctx.getApplicationContext();

		AlarmManager am = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			return;
		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appCtx);
		if (sharedPref == null) {
			return;
		}
		
		SharedPreferences.Editor editor = sharedPref.edit();

		// find all alarms
		Map<String, ?> list = sharedPref.getAll();
		if (list == null) {
			return;
		}

		for (Map.Entry<String, ?> entry : list.entrySet()) {
			String strKey = entry.getKey();
			// Values are turned into strings whatever their stored type, then used as the alarm
			// JSON.
			String strAlarmJSON = entry.getValue().toString();

			// does alarm key match expected prefix?
			if (!strKey.startsWith(m_strPrefix)) {
				continue;
			}

			// extract alarm ID
			String strID = "";
			try {
				strID = strKey.substring(m_strPrefix.length());
			} catch (Exception ex) {
			}

			// A key that is exactly the prefix has no ID and is left in the preferences.
			if (strID.isEmpty()) {
				continue;
			}

			// remove entry from preferences
			editor.remove(strKey);

			// cancel alarm
			Logger.str("cancelling alarm " + strID + ": " + strAlarmJSON);
			PendingIntent operation = createPendingIntent(appCtx, strAlarmJSON);
			if (operation != null) {
				am.cancel(operation);
			}

			// close notification
			Logger.str("closing notification " + strID);
			closeNotification(appCtx, strID);
		}

		editor.apply();
	}

	/**
	 * An intent with no action is ignored. A well-formed button action closes the notification and
	 * reports the click to native code. Any other action falls through to the alarm path, which
	 * needs a non-empty "options" extra.
	 */
	@Override
	public void onReceive(Context ctx, Intent intent) {
		Logger.str("Alarm.onReceive");

		if (intent == null) {
			return;
		}

		// action? (e.g. notification button click)
		String strAction = intent.getAction();
		if (strAction != null && !strAction.isEmpty()) {
			Logger.str("Alarm.onReceive: action = " + strAction);

			// check for button click
			if (strAction.startsWith(m_strBtnActionPrefix)) {
				Logger.str("notification button click");

				String strID, strButtonID;

				// split action into alarm ID e.g. "btnAction" + alarmID + "_" + buttonID
				String[] arrButtonEventData = strAction.substring(m_strBtnActionPrefix.length()).split("_");
				if (arrButtonEventData.length == 2) {
					strID = "";
					try {
						strID = arrButtonEventData[0];
					} catch (Exception ex) {
						strID = "";
					}

					strButtonID = "";
					try {
						strButtonID = arrButtonEventData[1];
					} catch (Exception ex) {
						strButtonID = "";
					}

					int nButtonID;
					try {
						nButtonID = Integer.parseInt(strButtonID);
					} catch (Exception ex) {
						nButtonID = 0;
					}

					Logger.str("alarm ID = " + strID + ", button ID = " + nButtonID);
					// A missing or non-numeric button ID parses to 0 and is rejected here, which
					// matches the positive IDs that button intents are built with.
					if (!strID.isEmpty() && nButtonID > 0) {
						closeNotification(ctx, strID);
						boolean bLaunchActivity = onAlarmClick(strID, nButtonID);
						if (bLaunchActivity) {
							// close system dialogs
							Intent closeSystemDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
							ctx.sendBroadcast(closeSystemDialogs);

							// launch activity
							if (!m_strPackageName.isEmpty() && !m_strActivityClassName.isEmpty()) {
								// The class name is the package plus the simple name, e.g. package
								// "a.b" and name "Main" give "a.b.Main"; NEW_TASK is needed
								// because a receiver context has no activity task.
								Intent act = new Intent().setClassName(m_strPackageName, m_strPackageName + "." + m_strActivityClassName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								ctx.startActivity(act);
							}
						}

						return;
					}
				}
			}
		} else {
			// A rejected click falls through to here, and since button intents carry no "options"
			// extra it then stops at the empty-JSON check.
			return;
		}

		String strJSON = intent.getStringExtra("options");
		if (strJSON != null && !strJSON.isEmpty()) {
			Logger.str("Alarm.onReceive: json = " + strJSON);
		} else {
			return;
		}

		// extract alarm ID
		String strID = "";
		try {
			JSONObject jo = new JSONObject(strJSON);
			// A missing "id" gives an empty string, which is still used as the ID below.
			strID = Network.getString(jo, "id");
		} catch (Exception ex) {
			Logger.str("Error getting alarm ID");
			return;
		}

		// acquire CPU wake lock
		final int WAKE_TIMEOUT = 10000;
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire(WAKE_TIMEOUT);

		JSONObject jo = null;
		try {
			jo = new JSONObject(strJSON);
		} catch(Exception ex) {
		}

		if (jo == null) {
			wl.release();
			return;
		}

		// extract title and content
		String strTitle = Network.getString(jo, "title");
		String strContent = Network.getString(jo, "body");

		// notify native code
		onAlarm(strID);

		// show notification
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			wl.release();
			return;
		}

		Notification.Builder builder;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String channelID = "alarm";
			// The shared channel "alarm" takes this alarm's title and body as its name and
			// description each time an alarm fires.
			NotificationChannel channel = new NotificationChannel(channelID, strTitle, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(strContent);
			nm.createNotificationChannel(channel);

			builder = new Notification.Builder(ctx, channelID);
		} else {
			//noinspection deprecation
			builder = new Notification.Builder(ctx);
		}

		if (strTitle != null && !strTitle.equals("")) {
			builder.setContentTitle(strTitle);
		}
		if (strContent != null && !strContent.equals("")) {
			builder.setContentText(strContent);
		}

		// Waits 1000 ms, then vibrates for 1000 ms.
		final long[] arrVibrate = new long[] {1000, 1000};
		Logger.str("building notification: small icon ID = " + Network.m_nDefaultSmallIconID);
		builder
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setSmallIcon(Network.m_nDefaultSmallIconID)
			.setVibrate(arrVibrate)
			.setOngoing(true)
			.setPriority(Notification.PRIORITY_MAX);

		// do we have buttons?
		JSONArray ja = null;
		try {
			ja = jo.getJSONArray("buttons");
		} catch (Exception ignore) {
		}
		if (ja != null) {
			// loop through available buttons
			for (int nLoopIndex = 0; nLoopIndex < ja.length(); nLoopIndex++) {
				JSONObject joButton = null;
				try {
					joButton = ja.getJSONObject(nLoopIndex);
				} catch (Exception ignore) {
				}
				if (joButton != null) {
					String strButton = Network.getString(joButton, "btn");
					// Buttons without a label or with an ID of 0 or less get no action.
					int nButtonID = Network.getInt(joButton, "id", 0);
					if (strButton != null && !strButton.isEmpty() && nButtonID > 0) {
						Intent buttonActionIntent = new Intent(ctx, Alarm.class);
						// Same "btnAction" + ID + "_" + button format that onReceive splits.
						buttonActionIntent.setAction(m_strBtnActionPrefix + strID + "_" + nButtonID);
						PendingIntent buttonActionPI = PendingIntent.getBroadcast(ctx, 0, buttonActionIntent, 0);
						builder.addAction(Network.m_nDefaultSmallIconID, strButton, buttonActionPI);
					}
				}
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// show on lock screen
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}

		// show
		nm.notify(strID, 1, builder.build());

		// release lock
		wl.release();
	}

	/**
	 * Does nothing for a null context or a null or empty ID.
	 */
	static void closeNotification(Context ctx, String strID) {
		if (ctx == null || strID == null || strID.isEmpty()) {
			return;
		}

		Context appCtx = ctx.getApplicationContext();

		NotificationManager nm = (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancel(strID, 1);
		}
	}

	/**
	 * Any parse failure, like a missing "time", gives 0.
	 */
	static int getTime(String strJSON) {
		JSONObject jo = null;
		try {
			jo = new JSONObject(strJSON);
		} catch(Exception ex) {
		}

		if (jo != null) {
			return Network.getInt(jo, "time", 0);
		} else {
			return 0;
		}
	}

	static native void onAlarm(String strID);
	static native boolean onAlarmClick(String strID, int nButtonID);
}
