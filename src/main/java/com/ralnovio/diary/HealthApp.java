/*
 * Serves as the process-wide application object: it loads the native library, hands display size
 * and storage paths to native code, and configures alarm and push-notification targets before any
 * activity runs. Other code reaches it through the static instance set in onCreate, which
 * restoreHealthApp can also recreate by hand. Several getters package build, platform and IMEI
 * data as strings or JSON. Static state also holds a lock-guarded list of pending push
 * notifications. A screen-off receiver and two lazily created wake locks keep the device awake in
 * kiosk always-on mode or keep the CPU running on request.
 */
package com.ralnovio.diary;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.dalnozo.bluetooth.BtMan;
import com.dalnozo.logger.Logger;
import com.dalnozo.logger.SpbExceptionHandler;
import com.dalnozo.logger.Utils;
import com.dalnozo.network.Network;
import com.norvolin.alarm.Alarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthApp extends Application {
    static {
        Log.d("health", "com.ralnovio.diary.HealthApp.static");
        // Runs when the class is loaded, before onCreate, so the native methods initApp and
        // isRetail are bound before their first call.
        System.loadLibrary("health");
    }

    /**
     * Stays null until onCreate runs; getInstance and the screen-off receiver read it.
     */
    private static HealthApp instance;

    private PowerManager.WakeLock wakeupWakeLock;
    private PowerManager.WakeLock cpuWakeLock;

    private OnScreenOffReceiver onScreenOffReceiver;

    public void onCreate() {
        Log.d("health", "com.ralnovio.diary.HealthApp.onCreate");
        super.onCreate();

        Logger.str("HealthApp.onCreate");

        ApplicationInfo info = getApplicationInfo();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Set before BtMan.init and initApp, so getInstance already returns this object if
        // anything called during them asks for it.
        instance = this;
        BtMan.init(this);
        // Passes publicSourceDir as the APK path, dataDir as the shared path and sourceDir as the
        // private path, in that order.
        initApp(this, metrics.widthPixels, metrics.heightPixels, info.publicSourceDir, info.dataDir, info.sourceDir, Utils.getExternalStorageDir(this));

        SpbExceptionHandler.installHandler();
        registerKioskModeScreenOffReceiver();

        // These values let Alarm build an intent that reopens HealthActivity, so they must match
        // the package and class name.
        Alarm.m_strPackageName = "com.ralnovio.diary";
        Alarm.m_strActivityClassName = "HealthActivity";

        // Push notifications config
        Network.m_activityToOpen = HealthActivity.class;
        int resIdPushIcon = getResources().getIdentifier("statusbar_icon", "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable with that name exists, which selects the
        // fallback branch.
        if (resIdPushIcon != 0) {
            // use custom drawable icon for show notification
            Network.m_defaultLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            Network.m_nDefaultSmallIconID = resIdPushIcon;
        } else {
            // use default resource icon (app icon) for show notification
            Network.m_nDefaultSmallIconID = R.drawable.icon;
        }
    }

    String GetDeviceID() {
        return "";
    }

    String GetBuildVersion() {
        String packageName = getPackageName();
        PackageManager pm = getPackageManager();
        String res = "";
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            // The name and code are joined with a dot, so versionName "2.1" and versionCode 45
            // give "2.1.45"; if the lookup throws, the empty string is returned.
            res = info.versionName + "." + info.versionCode;
        } catch (Exception e) {
            Logger.err("GetBuildVersion()", e);
        }
        return res;
    }

    String GetDeviceModel() {
        return "";
    }

    String GetPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    String GetPlatformInfoJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("board", Build.BOARD);
            obj.put("brand", Build.BRAND);
            obj.put("device", Build.DEVICE);
            obj.put("manufacturer", Build.MANUFACTURER);
            obj.put("model", Build.MODEL);
            obj.put("product", Build.PRODUCT);
            // From Lollipop on, the full ABI list is used; older releases only expose the two
            // fields CPU_ABI and CPU_ABI2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                obj.put("abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)));
            } else {
                JSONArray abis = new JSONArray();
                abis.put(Build.CPU_ABI);
                abis.put(Build.CPU_ABI2);
                obj.put("abis", abis);
            }
        } catch (JSONException e) {
            // A failure part way through still returns whatever keys were put before it.
            Logger.err("JSON error during GetPlatformInfoJSON()", e);
        }
        return obj.toString();
    }

    int GetPlatformVersionNumber() {
        return Build.VERSION.SDK_INT;
    }

    String GetPlatformImei() {
        JSONObject obj = new JSONObject();
        Map<String, String> mp = new HashMap<>();
        try {
            TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // Below Lollipop MR1 no branch runs, so the map stays empty and the result is
            // {"IMEI":{}}.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                int simsNumber = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On Marshmallow and later the count is the number of phone slots; on Lollipop
                    // MR1 it is the number of active subscriptions, which is 0 if the list is
                    // null.
                    simsNumber = phoneMgr.getPhoneCount();
                } else {
                    SubscriptionManager manager = SubscriptionManager.from(this);
                    List<SubscriptionInfo> activeSubs = manager.getActiveSubscriptionInfoList();
                    simsNumber = activeSubs == null ? 0 : activeSubs.size();
                }
                Logger.str("simsNumber = " + simsNumber);

                // Keys are slot indices as strings, so two slots give {"IMEI":{"0":...,"1":...}};
                // a null IMEI is stored as a null map value.
                // From SDK 29 on, getDeviceId throws SecurityException for the app, so no lookup
                // is made there.
                if(simsNumber > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    for(int i = 0 ; i < simsNumber; i++){
                        String imei = phoneMgr.getDeviceId(i);
                        Logger.str("imei = " + imei);
                        mp.put(Integer.toString(i), imei);
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    String imei = phoneMgr.getDeviceId();
                    Logger.str("single imei = " + imei);
                    mp.put("0", imei);
                }
            }


            obj.put("IMEI", new JSONObject(mp));
        } catch (JSONException | SecurityException e) {
            // Without the phone-state permission the lookup throws SecurityException.
            Logger.err("JSON error during GetPlatformImei()", e);
        }
        // If the exception is thrown before the put on the IMEI line, the result is an empty
        // object with no IMEI key.
        return obj.toString();
    }

    public static ArrayList<String> getPendingGCMNotifications() {
        // Copies the list while holding its lock, so callers can iterate the copy without racing
        // add or clear.
        synchronized (pendingGCMNotifications) {
            return new ArrayList<String>(pendingGCMNotifications);
        }
    }

    public static void addPendingGCMNotification (String pendingNotification) {
        synchronized (pendingGCMNotifications) {
            pendingGCMNotifications.add(pendingNotification);
        }
    }

    public static void clearPendingGCMNotification() {
        synchronized (pendingGCMNotifications) {
            pendingGCMNotifications.clear();
        }
    }

    /**
     * Guards itself: each accessor above synchronizes on this list.
     */
    private static ArrayList<String> pendingGCMNotifications = new ArrayList<String>();

    private static native void initApp(Object v, int displayWidth, int displayHeight, String apkPath, String sharedPath, String privatePath, String externalPath);

    private class OnScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wakes the device only when both kiosk flags are set; other screen-off broadcasts are
            // ignored.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && HealthActivity.isKioskModeActive() && HealthActivity.isKioskAlwaysOnModeActive()) {
                Logger.str("KioskMode: OnScreenOffReceiver.onReceive(Intent.ACTION_SCREEN_OFF), waking device up...");
                wakeUpDevice(HealthApp.getInstance());
            }
        }

        private void wakeUpDevice(HealthApp context) {
            PowerManager.WakeLock wakeLock = context.getWakeupWakeLock(); // get WakeLock reference via AppContext
            // Wake locks are reference-counted by default, so a held lock is released first to
            // keep the acquire and release below balanced.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time; the immediate release
            // then leaves the screen to the normal display timeout.
            wakeLock.acquire();
            wakeLock.release();
        }
    }

    private void registerKioskModeScreenOffReceiver() {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

        onScreenOffReceiver = new OnScreenOffReceiver();
        // Registered from onCreate, so the receiver lives for the life of the application object.
        registerReceiver(onScreenOffReceiver, filter);
    }

    public PowerManager.WakeLock getWakeupWakeLock() {
        // Created once on first use and reused for every later screen-off wake-up.
        if (wakeupWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeupWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup");
        }
        return wakeupWakeLock;
    }

    public static void restoreHealthApp(Context ctx) {
        Log.d("health", "com.ralnovio.diary.HealthApp.restoreHealthApp");
        // Builds and starts a HealthApp by hand only when none exists; onCreate then sets
        // instance, so a second call does nothing.
        if (instance == null) {
            Log.d("health", "com.ralnovio.diary.HealthApp.onCreate: instance is null");
            HealthApp app = new HealthApp();
            app.attachBaseContext(ctx);
            app.onCreate();
        }
    }

    private boolean areLocationServicesEnabled() {
        // Below Marshmallow the method reports location as enabled without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return (Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE)
                        != Settings.Secure.LOCATION_MODE_OFF);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                // A missing LOCATION_MODE setting counts as disabled.
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * @see com.dalnozo.logger.Utils#getPermissionsList(int)
     * @param permissions = id of the required permissions set
     * @return true if all permissions are already granted otherwise false
     */
    public boolean hasPermission(int permissions) {
        // An empty permission list leaves result true, so the method returns true.
        String[] requiredPermissions = Utils.getPermissionsList(permissions);
        boolean result = true;
        for (String perm : requiredPermissions)
            result = result && ActivityCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
        return result;
    }

    public void acquireCPUWakeLock() {
        // The partial wake lock is created lazily and kept for reuse; it keeps the CPU running
        // while the screen may be off.
        if (cpuWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MedM:cpuWakelock");
        }
        // Each call adds a reference, so two acquires followed by one releaseCPUWakeLock still
        // leave the lock held.
        cpuWakeLock.acquire();
    }

    public void releaseCPUWakeLock() {
        // Releases one reference only if the lock exists and is held, so calling this without a
        // prior acquire does nothing.
        if (cpuWakeLock != null && cpuWakeLock.isHeld())
            cpuWakeLock.release();
    }

    public static HealthApp getInstance() {
        return instance;
    }

    static native boolean isRetail();
}
