/*
 * Gathers static Android helpers for notifications, alarms, URLs, email, calls, SMS, launching
 * other apps, sharing and the install referrer. For a tray notification, showTrayNotification
 * picks an ID, asks shouldShowNotification, has buildNotification turn the JSON into a
 * Notification, then posts it on a single-thread executor. removeTrayNotification cancels on that
 * same executor, so posts and cancels run in submission order. Notification buttons broadcast back
 * to this receiver, and onReceive forwards their action ID and extra to the native
 * onNotificationAction. requestInstallReferrerId reads the install referrer asynchronously and
 * passes it to the native onReferrerId.
 */
package com.dalnozo.network;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.dalnozo.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends BroadcastReceiver because notification button intents name this class, so their
 * broadcasts arrive in onReceive.
 */
public class Network  extends BroadcastReceiver
{
	public final static String EXTRA_NOTIFICATION_ACTION_ID = "com.dalnozo.health.extra.healthservice.ACTION_ID";
	public final static String EXTRA_NOTIFICATION_ACTION_DATA = "com.dalnozo.health.extra.healthservice.NOTIFICATION_JSON";
	/**
	 * The UUID suffix is drawn once per class load, so the action string differs in each process
	 * run, and onReceive accepts only intents carrying the current run's value.
	 */
	public final static String NOTIFICATION_ACTION = "com.dalnozo.health.extra.healthservice.NOTIFACTION_ACTION_" + UUID.randomUUID();

	/**
	 * A single worker thread runs notify and cancel calls one at a time, in the order they were
	 * queued.
	 */
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

	/**
	 * Small icon used by buildNotification; 0 means it looks up drawables by resource name
	 * instead.
	 */
	public static int m_nDefaultSmallIconID = 0;
	public static Bitmap m_defaultLargeIcon = null;
	/**
	 * Next ID for notifications whose JSON gives no positive "id"; showTrayNotification advances
	 * it only when it uses it.
	 */
	static int m_nNotificationID = 1000;
	static final String ALARM_ALERT_ACTION = "com.dalnozo.ALARM_ALERT";
    /**
     * Activity a notification tap opens; when null, the class of the context passed to
     * buildNotification is used.
     */
    public static Class m_activityToOpen = null;

	static boolean OpenURL(Context context, String strURL, boolean useBrowser)
	{
		if(useBrowser)
			return OpenURLBrowser(context,strURL);
		else
			return OpenURLWebView(context, strURL);
	}

	/**
	 * Returns false for a null or empty URL; otherwise true once the tab is launched, whether or
	 * not the page later loads.
	 */
	static boolean OpenURLBrowser(Context context, String strURL)
	{
		if(strURL == null || strURL.equals(""))
			return false;

		// Create a "custom tabs" object
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		CustomTabsIntent customTabsIntent = builder.build();
		customTabsIntent.launchUrl(context, Uri.parse(strURL));

		return true;
	}

	/**
	 * Schedules one wake-up broadcast at millis, wall-clock epoch milliseconds, and returns false
	 * for a null context or a missing alarm service.
	 */
	static boolean CreateNotificationAt(Context context, long millis)
	{
		if(context == null)
			return false;

		Context context2 = context.getApplicationContext();

		Logger.str("CreateNotificationAt begin");
		Logger.str("at time =      " + millis);
		Logger.str("current time = " + System.currentTimeMillis());
		AlarmManager alarm = (AlarmManager) context2.getSystemService(Context.ALARM_SERVICE);
		if (alarm == null)
		{
			Logger.str("Alarm manager was not found");
			return false;
		}

		Intent intent = new Intent(ALARM_ALERT_ACTION, Uri.parse("SMM://" + millis));
		// Since Android 8 a manifest receiver gets only broadcasts addressed to its package.
		intent.setPackage(context2.getPackageName());
		PendingIntent sender = PendingIntent.getBroadcast(context2, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// From API 23, setAndAllowWhileIdle lets the alarm fire while the device is idle in Doze;
		// older versions use plain set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, sender);
		else
			alarm.set(AlarmManager.RTC_WAKEUP, millis, sender);

		Logger.str("CreateNotificationAt end");

		return true;
	}

	/**
	 * Builds a notification to be posted under the ID its JSON gives, else 1.
	 */
	static public Notification buildNotification(Context context, String json)
	{
		return buildNotification(context, json, getNotificationID(json, 1));
	}

	/**
	 * Builds a notification from a JSON string, to be posted under id; unparsable JSON leaves the
	 * object null, so every field falls back to the getter defaults and an empty channel ID is used.
	 */
	static public Notification buildNotification(Context context, String json, int id)
	{
		if(context == null)
			return null;

		JSONObject notification = null;
		try
		{
			notification = new JSONObject(json);
		}
		catch (Exception e) {}
		String title = getString(notification, "title");
		String text = getString(notification, "text");
		String channelId = getString(notification, "channelId");

		// Channels exist from API 26 and are created on each build. Re-creating an existing
		// channel ID updates only its name and description, so a later change to playSound does
		// not alter a channel that already exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelName = getString(notification, "channelName");
			String channelDescription = getString(notification, "channelDescription");
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(channelDescription);
			// Silences the channel unless playSound is true, since a new channel otherwise uses
			// the default sound.
			if(!getBoolean(notification, "playSound", false))
				channel.setSound(null, null);

			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		if(title != null && !title.equals(""))
			builder.setContentTitle(title);
		if(text != null && !text.equals(""))
		{
			// Texts of 40 or more characters also use the expanded big-text style so they are not
			// cut to one line.
			builder.setContentText(text);
			// For example, a 40-character text gets the big-text style and a 39-character text
			// does not.
			if(text.length() >= 40)
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
		}

		if(m_defaultLargeIcon != null)
			builder.setLargeIcon(m_defaultLargeIcon);
		// Icon order: the configured small icon wins. Otherwise a "statusbar_icon" drawable
		// becomes the small icon with "icon" as the large one, and if it is absent "icon" itself
		// becomes the small icon.
		if(m_nDefaultSmallIconID != 0)
			builder.setSmallIcon(m_nDefaultSmallIconID);
		else
		{
			int nSmallIconId = context.getResources().getIdentifier("statusbar_icon", "drawable", context.getPackageName());
			int nID = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
			if(nSmallIconId != 0)
				builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), nID)).setSmallIcon(nSmallIconId);
			else
				builder.setSmallIcon(nID);
		}

		// The builder's sound and vibration take effect below API 26, where no channel exists; the
		// pattern waits 1000 ms, then vibrates for 1000 ms.
		if(getBoolean(notification, "playSound", false))
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setVibrate(new long[]{1000, 1000});

		// Ongoing notifications stay until cancelled; the others are dismissed when tapped.
		if(getBoolean(notification, "ongoing", false))
			builder.setOngoing(true);
		else
			builder.setAutoCancel(true);

		// The group key is per channel; for example, package "a.b" and channel "x" give "a.b.x".
		builder.setGroup(context.getPackageName() + "." + channelId);

		// Set last, so a bigIconPath image replaces any large icon chosen above.
		String icon = getString(notification, "bigIconPath");
		if(icon != null && !icon.equals(""))
			builder.setLargeIcon(BitmapFactory.decodeFile(icon));

        Intent in = new Intent(context, m_activityToOpen == null ? context.getClass() : m_activityToOpen);
		int actionId = getInt(notification, "actionId", 0);
		// With actionId 0 or less, a tap only opens the activity and carries no action or extras.
		if(actionId > 0)
		{
			in.setAction(NOTIFICATION_ACTION);
			in.putExtra(EXTRA_NOTIFICATION_ACTION_ID, actionId);
			in.putExtra(EXTRA_NOTIFICATION_ACTION_DATA, getString(notification, "actionExtra"));
		}

		// The request code is the notification ID, so different notifications keep separate
		// pending intents; one posted again under its ID gets its new extras.
		PendingIntent pi = PendingIntent.getActivity(context, id, in, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pi);

		// getArray yields an empty array when "buttons" is missing or the JSON did not parse, so
		// the loop then runs zero times.
		JSONArray buttons = getArray(notification, "buttons");
		for(int i = 0; i < buttons.length(); ++i)
		{
			try
			{
				// An entry that is not an object throws here; the catch skips only that button.
				JSONObject b = (JSONObject)buttons.get(i);
				int bActionId = getInt(b, "actionId", 0);
				String bTitle = getString(b, "title");
				String bExtra = getString(b, "actionExtra");
				// Buttons target this receiver rather than an activity. A button with actionId 0
				// or less gets no action, so onReceive ignores it.
				Intent actionIntent = new Intent(context, Network.class);
				if(bActionId > 0)
				{
					actionIntent.setAction(NOTIFICATION_ACTION);
					actionIntent.putExtra(EXTRA_NOTIFICATION_ACTION_ID, bActionId);
					actionIntent.putExtra(EXTRA_NOTIFICATION_ACTION_DATA, bExtra);
				}
				// Android tells pending intents apart by request code and data, not by extras, so
				// the button's index goes into the data to give each button its own.
				actionIntent.setData(Uri.parse("SMM://" + i));
				// FLAG_ONE_SHOT lets each button's pending intent be sent only once.
				PendingIntent bpi = PendingIntent.getBroadcast(context, id, actionIntent, PendingIntent.FLAG_ONE_SHOT);
				builder.addAction(new NotificationCompat.Action.Builder(0, bTitle, bpi).build());
			}
			catch(Exception e){}
		}

		return builder.build();
	}

	/**
	 * Returns the JSON "id" when it is a positive integer, else defaultId. For example, {"id":7}
	 * gives 7, while {"id":0}, no "id", or unparsable JSON all give defaultId, through the checks
	 * or the catch.
	 */
	static public int getNotificationID(String json, int defaultId)
	{
		JSONObject notification = null;
		try
		{
			notification = new JSONObject(json);
		}
		catch (Exception e) {}

		int id = defaultId;
		try
		{
			if(notification.has("id"))
			{
				int ID = notification.getInt("id");
				if(ID > 0)
					return ID;
			}
		}
		catch(Exception e){}

		return id;
	}

	/**
	 * Duplicates are allowed by default. Only when "allowDuplicate" is false on API 23 or later
	 * does it scan the active notifications and return false if one has this ID; in every other
	 * case it returns true.
	 */
	static boolean shouldShowNotification(Context context, String json, int id)
	{
		JSONObject notification = null;
		try
		{
			notification = new JSONObject(json);
		}
		catch (Exception e) {}

		// Don't create a new notification if a notification with the same ID is already exist.
		boolean bAll = getBoolean(notification, "allowDuplicate", true);
		if (!bAll)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				try
				{
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Lists only notifications posted by this app.
					StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
					for(StatusBarNotification notification1: notifications)
						if(notification1.getId() == id)
							return false;
				}
				catch (NullPointerException e)
				{
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	/**
	 * Returns true even when shouldShowNotification skips the post.
	 */
	static boolean showTrayNotification(Context context, String json)
	{
		final NotificationManager m_notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		int id = getNotificationID(json, m_nNotificationID);

		if(!shouldShowNotification(context, json, id))
			return true;

		// Built on the caller's thread; only the notify call is queued on the executor.
		Notification notif = buildNotification(context, json, id);
		executor.execute(new Runnable()
		{
			public void run()
		    {
				m_notificationManager.notify(id, notif);
		    }
		});

		// The counter advances only when its value was used. JSON without an id posts as 1000 and
		// moves it to 1001; an id of 5 leaves it at 1000.
		if(id == m_nNotificationID)
			m_nNotificationID++;

		return true;
	}

	/**
	 * Queued behind any earlier notify, so a cancel issued right after a post removes that
	 * notification.
	 */
	static void removeTrayNotification(Context context, final int nNotificationId)
	{
		final NotificationManager m_notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		executor.execute(new Runnable()
		{
			public void run()
		    {
				m_notificationManager.cancel(nNotificationId);
		    }
		});
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null || !NOTIFICATION_ACTION.equals(intent.getAction()))
			return;
		// Missing extras arrive as 0 and null.
		onNotificationAction(intent.getIntExtra(EXTRA_NOTIFICATION_ACTION_ID, 0), intent.getStringExtra(EXTRA_NOTIFICATION_ACTION_DATA));
	}

	/**
	 * getJSONArray throws when "addresses" or "attachments" is absent, so both keys must be
	 * present, even as empty arrays. Any exception here is logged and returns false.
	 */
	static boolean createEMail(Context context, String jsnonEmailData)
	{
		if(context == null)
		{
			Logger.str("createEMail: invalid context");
			return false;
		}
		try
		{
			String[] strAdresses = null;
			String strSubject = "";
			String strBody = "";
			boolean bHtml = false;
			ArrayList<Uri> uris = new ArrayList<Uri>();

			JSONObject dataJson = new JSONObject(jsnonEmailData);

			JSONArray addressesJson = dataJson.getJSONArray("addresses");
			if(addressesJson != null)
			{
				strAdresses = new String[addressesJson.length()];
				for(int i = 0; i < addressesJson.length(); ++i)
					strAdresses[i] = addressesJson.getString(i);
		    }

			JSONArray attachmentsJson = dataJson.getJSONArray("attachments");
			if(attachmentsJson != null)
			{
				for(int i = 0; i < attachmentsJson.length(); ++i)
				{
					JSONObject item = attachmentsJson.getJSONObject(i);
					if(item == null)
						continue;
					String strFileName = item.getString("filename");
					if(strFileName == null || strFileName.equals(""))
						continue;

					// The authority is the package name plus ".provider". A file outside the
					// provider's configured paths throws, and the whole call returns false.
					Uri photoURI = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(strFileName));
					uris.add(photoURI);
				}
			}

			strSubject = getString(dataJson, "subject");
			strBody = getString(dataJson, "body");
			bHtml = getBoolean(dataJson, "ishtml", false);

			// SEND_MULTIPLE is used even with no attachments.
			Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			emailIntent.setType((bHtml ? "text/html" : "text/plain"));
			if(strAdresses != null)
				emailIntent.putExtra(Intent.EXTRA_EMAIL, strAdresses);
			if(strSubject != null && !strSubject.equals(""))
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
			if(strBody != null && !strBody.equals(""))
				emailIntent.putExtra(Intent.EXTRA_TEXT, strBody);
			if(uris.size() > 0)
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			// setFlags replaces all flags; the read grant lets the chosen app open the attachment
			// URIs.
			emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			context.startActivity(Intent.createChooser(emailIntent, "Send"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.str(e.toString());
			return false;
		}

		return true;
	}

	private native static void onNotificationAction(int actionId, String json);

	/**
	 * Returns "" for a null object, an empty key, or a missing key, so callers test for "" rather
	 * than null. Android's org.json turns non-string values into text, so 5 becomes "5".
	 */
	public static String getString(JSONObject notification, String strValue)
	{
		if(notification == null || strValue == null || strValue.equals(""))
			return "";

		try
		{
			return notification.getString(strValue);
		}
		catch (Exception e) {}

		return "";
	}

	/**
	 * Android's org.json converts numeric strings and doubles, so "3" and 3.7 both give 3;
	 * anything else gives nDefault.
	 */
	public static int getInt(JSONObject notification, String strValue, int nDefault)
	{
		if(notification == null || strValue == null || strValue.equals(""))
			return nDefault;

		try
		{
			return notification.getInt(strValue);
		}
		catch (Exception e) {}

		return nDefault;
	}

	/**
	 * Also accepts the strings "true" and "false" in any letter case; anything else gives
	 * bDefault.
	 */
	public static boolean getBoolean(JSONObject notification, String strValue, boolean bDefault)
	{
		if(notification == null || strValue == null || strValue.equals(""))
			return bDefault;

		try
		{
			return notification.getBoolean(strValue);
		}
		catch (Exception e) {}

		return bDefault;
	}

	/**
	 * Returns a fresh empty array instead of null, so callers can loop over the result directly.
	 */
	public static JSONArray getArray(JSONObject notification, String strValue)
	{
		if(notification == null || strValue == null || strValue.equals(""))
			return new JSONArray();

		try
		{
			return notification.getJSONArray(strValue);
		}
		catch (Exception e) {}

		return new JSONArray();
	}

	/**
	 * ACTION_CALL dials without confirmation and needs the CALL_PHONE permission; without it,
	 * startActivity throws a SecurityException that reaches the caller.
	 */
	public static boolean makePhoneCall(Context context, String strPhoneNumber)
	{
		if(context == null || strPhoneNumber == null || strPhoneNumber.equals(""))
			return false;

		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + strPhoneNumber));
		context.startActivity(intent);

		return true;
	}

	/**
	 * The external path opens a messaging app with the text filled in and returns true once it
	 * starts. The direct path sends through SmsManager and returns false if sending throws.
	 */
	public static boolean sendSMS(Context context, String strPhoneNumber, String strText, boolean useExternalApp)
	{
		if(context == null || strPhoneNumber == null || strPhoneNumber.equals(""))
			return false;

		if(useExternalApp)
		{
			Uri uri = Uri.parse("smsto:" + strPhoneNumber);
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", strText);
			context.startActivity(it);
		}
		else
		{
			SmsManager smsManager = SmsManager.getDefault();
			if(smsManager == null)
				return false;

			try
			{
				smsManager.sendTextMessage(strPhoneNumber, null, strText, null, null);
			}
			catch (Exception e)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * On API 23 or later it reads the Wi-Fi connection's MAC address; below that, the Bluetooth
	 * adapter's address. It returns "" when the service or adapter is missing.
	 */
	static String getMAC(Context context)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
            WifiManager wifiManager = null;
            if(context != null)
                wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

            WifiInfo info = null;
            if(wifiManager != null)
			    info = wifiManager.getConnectionInfo();
            return info != null ? info.getMacAddress() : "";
		}
		else
		{
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return adapter != null ? adapter.getAddress() : "";
		}
	}

	/**
	 * Shows the page in a dialog sized to the screen and always returns true; the URL is not
	 * checked.
	 */
	static boolean OpenURLWebView(Context context, String url)
	{
		WebView webView = getWebView(context);
		Point size = getScreenSize(context);

		Dialog dialog = new Dialog(context);
		WindowManager.LayoutParams lp = createLayoutParams(size, dialog);
		dialog.getWindow().setAttributes(lp);
		dialog.addContentView(webView, lp);
		dialog.show();

		webView.loadUrl(url);

		return true;
	}

	/**
	 * The plain WebViewClient keeps link navigation inside this view, and the chrome client
	 * handles page dialogs.
	 */
	private static WebView getWebView(Context context) {
		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient());
		WebSettings settings = webView.getSettings();
		configureWebView(settings);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setOnTouchListener(new WebViewTouchListener());
		webView.setWebChromeClient(new WebChromeClient());
		return webView;
	}

	/**
	 * On touch down and up it gives the view focus, so page inputs can take keyboard input.
	 * Returning false leaves the touch to the WebView's own handling.
	 */
	private static class WebViewTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
			}
			return false;
		}
	}

	/**
	 * Starts the launch activity of a fixed package if it is installed; otherwise it does nothing.
	 * Either way, the caller gets no result.
	 */
	public static void CallDoctorsOffice(Context context)
	{
		Logger.str("CallDoctorsOffice: begin");
		if(context == null)
			return;

		Logger.str("CallDoctorsOffice: context is ok");
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.caresclix");
		if(launchIntent != null)
		{
			Logger.str("CallDoctorsOffice: intent is ok");
			context.startActivity(launchIntent);
		}
		Logger.str("CallDoctorsOffice: end");
	}

	/**
	 * Returns false when the fixed package has no launch intent, and true once its activity is
	 * started.
	 */
	public static boolean CallGoogleDuo(Context context)
	{
		if(context == null)
			return false;

		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.tachyon");
		if(launchIntent == null)
			return false;

		context.startActivity(launchIntent);
		return true;
	}

	/**
	 * Copies the dialog window's current attributes, then overrides only the width and height.
	 */
	private static WindowManager.LayoutParams createLayoutParams(Point size, Dialog dialog) {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());

		lp.width = size.x;
		lp.height = size.y;
		return lp;
	}

	/**
	 * Size, in pixels, of the default display as reported by Display.getSize.
	 */
	private static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		return size;
	}

	private static void configureWebView(WebSettings webSettings)
	{
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

        // Without multiple-window support, links and pop-ups aimed at a new window open in this
        // view, as the plain chrome client creates no windows.
        webSettings.setSupportMultipleWindows(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(true);
    }

	/**
	 * Returns false for a null context or an uninstalled package. FLAG_ACTIVITY_NEW_TASK allows
	 * the start from a non-activity context.
	 */
	static boolean openExternalApp(Context context, String packageName) {
		if (context == null) {
			Logger.err("openExternalApp: context is null");
			return false;
		}

		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

		if (launchIntent == null) {
			Logger.err("openExternalApp: External app package not found (" + packageName + ")");
			return false;
		}
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(launchIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			Logger.err("openExternalApp: External app package not found (" + packageName + ")");
			return false;
		}
	}

	/**
	 * Returns false for empty text or when starting the chooser throws; the subject and title may
	 * be null.
	 */
	static boolean shareApp(Context context, final String text, String dialogTitle, String subject) {
		if (context == null || text == null || text.isEmpty())
			return false;

		try {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);

			Intent shareIntent = Intent.createChooser(sendIntent, dialogTitle);
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
			context.startActivity(shareIntent);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.str(e.toString());
		}
		return false;
	}

	static native void onReferrerId(String referrerId);

	/**
	 * Runs asynchronously: the listener fires after this method returns, and the connection is
	 * closed after any setup result.
	 */
	public static void requestInstallReferrerId(final Context context) {
		final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
		referrerClient.startConnection(new InstallReferrerStateListener() {
			@Override
			public void onInstallReferrerSetupFinished(int responseCode) {
				switch (responseCode) {
					case InstallReferrerClient.InstallReferrerResponse.OK:
						// Connection established.
						Logger.str("InstallReferrerClient.InstallReferrerResponse.OK");
						try {
							ReferrerDetails response = referrerClient.getInstallReferrer();
							String referrerUrl = response.getInstallReferrer();
							long referrerClickTime = response.getReferrerClickTimestampSeconds();
							long appInstallTime = response.getInstallBeginTimestampSeconds();
							boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                            // Only the referrer string is forwarded to the native side.
                            onReferrerId(referrerUrl);
						}
						catch (RemoteException e) {
							e.printStackTrace();
							Logger.str(e.toString());
						}
						break;
					case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
						Logger.str("InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
						// API not available on the current Play Store app.
						break;
					case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
						Logger.str("InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE");
						// Connection couldn't be established.
						break;
				}
				// Runs for every response code, including ones not listed above.
				referrerClient.endConnection();
			}

			@Override
			public void onInstallReferrerServiceDisconnected() {
				// A disconnect is only logged; the connection is not retried.
				Logger.str("onInstallReferrerServiceDisconnected()");
			}
		});
	}
}
