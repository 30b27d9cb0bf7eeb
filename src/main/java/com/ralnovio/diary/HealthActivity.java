/*
 * Hosts the app's main screen and passes Android events to a native library, which is loaded when
 * the class is first used. Lifecycle callbacks, intents, volume keys, USB, permission and
 * location-settings results all reach native code through static native methods, and native code
 * answers queries such as kiosk mode and toolbar colour. On each resume the activity starts and
 * binds HealthService, retrying while the process is not yet in the foreground. It then switches
 * the service's timer between the active and suspended periods on resume and pause. NFC foreground
 * dispatch is set up in onCreate only when an enabled adapter exists, and it is turned on and off
 * with resume and pause. Shared PDF files are copied into external storage, and their paths are
 * handed to native code.
 */
package com.ralnovio.diary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.norvolin.layoutengine.LayoutEngineActivity;
import com.dalnozo.GoogleFit.GoogleFitController;
import com.dalnozo.SmartLock.SmartLock;
import com.dalnozo.barcode.Barcode;
import com.dalnozo.barcodescanner.BarcodeScanner;
import com.dalnozo.bluetooth.BtMan;
import com.dalnozo.contactpicker.ContactPicker;
import com.dalnozo.imagepicker.ImagePicker;
import com.dalnozo.internal.GoogleFitStepCounter;
import com.dalnozo.logger.Logger;
import com.dalnozo.logger.SpbExceptionHandler;
import com.dalnozo.logger.Utils;
import com.dalnozo.network.Network;
import com.dalnozo.nfc.NFCDiscovery;
import com.dalnozo.nfc.NFCTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the Google API connection callbacks for the location-settings client built in
 * requestLocationServices, and the permission-result callback used after requestPermission.
 */
public class HealthActivity extends LayoutEngineActivity
        implements GoogleApiClient.ConnectionCallbacks, ActivityCompat.OnRequestPermissionsResultCallback {
    static {
        Log.d("health", "com.ralnovio.diary.HealthActivity.static");
        // Every native method below resolves against the library named "health", so this load must
        // run before any of them is called; the static block guarantees that.
        System.loadLibrary("health");
    }

    /**
     * onCreate stores the result in m_nNativePtr before the HealthView is created and the helper
     * modules are initialised.
     */
    private static native long GetNativeCallback();

    static native void onExternalParam(String param);
    private static native void onNotificationAction(int actionId, String notificationJson);
    private static native void onFileShared(String uri, String fileName);
    /**
     * A true result means native code consumed the key, and onKeyDown then returns true without
     * passing it on.
     */
    private static native boolean onVolumeKey(boolean bVolumeUp);
    /**
     * Reports false when the settings change is unavailable, and otherwise reports whether the
     * user accepted the resolution dialog (RESULT_OK in onActivityResult).
     */
    private static native boolean onLocationServicesResult(boolean bLocationServicesState);
    private static native boolean onPermissionResult(boolean bGranted);
    /**
     * Called from mUsbReceiver once per permission broadcast, with false also when the granted
     * extra is missing.
     */
    private static native boolean onUsbPermissionResult(boolean bGranted);

    /**
     * A value of 0 makes applyTheme leave the status bar at the theme's colour.
     */
    public static native int  getToolbarColor();
    public static native boolean isKioskModeActive();
    public static native boolean isKioskAlwaysOnModeActive();
    /**
     * When true, checkPlayServices reports Play Services as unavailable without querying the
     * device.
     */
    private static native boolean isDisabledGooglePlayServicesCheck();

    /**
     * Request code for the Play Services error dialog; no branch in onActivityResult matches it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Request code for the location resolution dialog; onActivityResult matches it to forward the
     * user's answer to native code.
     */
    private static final int LOCATION_SERVICES_RESOLUTION_REQUEST = 9001;
    /**
     * Built on the first requestLocationServices call and reused, with connect() called again on
     * every request.
     */
    private GoogleApiClient m_googleApiClient = null;

    /**
     * True only when the NFC permission, the NFC feature and an enabled adapter were all present
     * in onCreate; onResume and onPause check it before touching foreground dispatch.
     */
    private boolean m_bIsNFCon = false;
    private IntentFilter[] m_Filters;
    private String[][] m_TechLists;
    private PendingIntent m_PendingIntent;

    /**
     * Both fields are written only by HealthServiceConnection and cleared on unbind; callers check
     * both before using the service.
     */
    private boolean mbHealthServiceBound = false;
    private HealthService mHealthService;

    private final static int START_SERVICES_FAILURE_DELAY = 1000; //ms
    private final static int MAX_START_SERVICES_ATTEMPTS = 3;
    /**
     * Runs the delayed retries of startServicesIfPossible on its own background thread, and is
     * cancelled in onDestroy.
     */
    private Timer mServicesStartDelayTimer = new Timer();
    /**
     * Counts consecutive checks that did not find the process in the foreground; capped by
     * MAX_START_SERVICES_ATTEMPTS.
     */
    private int m_nStartServicesAttempts = 0;

    /**
     * Key codes that dispatchKeyEvent swallows while kiosk mode is active.
     */
    final private List<Integer> blockedKeys = new ArrayList<>(Arrays.asList(
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_UP));

    @Override
    protected boolean isPauseTimersOnDeactivate() {
        // Timers are kept at the active rate while any Bluetooth activity is running; onPause uses
        // this to decide whether to slow the service.
        return !BtMan.isAnyActivity();
    }

    private ServiceConnection mServiceConnection = new HealthServiceConnection(this);

    /**
     * Receives the result of the bind made in startServices. Binding completes asynchronously, so
     * the fields are set some time after bindService returns.
     */
    private class HealthServiceConnection implements ServiceConnection {
        Context m_context = null;
        HealthServiceConnection(Context context) {
            m_context = context;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.str("HealthActivity::HealthServiceConnection::onServiceConnected()");
            // The cast expects HealthService's local binder type; the only bind in this class uses
            // an explicit HealthService intent.
            HealthService.LocalBinder binder = (HealthService.LocalBinder) service;
            mHealthService = binder.getService();
            mbHealthServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing both fields makes startServices and onPause stop calling into a service
            // that is no longer connected.
            mHealthService = null;
            mbHealthServiceBound = false;
        }
    }

    /**
     * Asks the package manager for this app's own grant state; onCreate uses it only to check the
     * NFC permission.
     */
    private boolean CheckPermission(String strPermission) {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        String packageName = getApplicationContext().getPackageName();
        int result = packageManager.checkPermission(strPermission, packageName);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Called with the launch intent from onCreate and with later intents from onNewIntent. Any
     * data URI is forwarded as a string regardless of action. After that, either a notification
     * action is handled or a shared PDF is copied. A missing action id defaults to 0.
     */
    void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String strParam = intent.getDataString();
        if (strParam != null) {
            onExternalParam(strParam);
        }

        if (Network.NOTIFICATION_ACTION.equals(intent.getAction())) {
            onNotificationAction(
                    intent.getIntExtra(Network.EXTRA_NOTIFICATION_ACTION_ID,0),
                    intent.getStringExtra(Network.EXTRA_NOTIFICATION_ACTION_DATA));
        } else if (Intent.ACTION_SEND.equals(intent.getAction()) && PDF_TYPE.equals(intent.getType())) {
            Uri fileURI = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A share with no EXTRA_STREAM is dropped without notifying native code.
            if (fileURI != null) {
                processSharedFile(fileURI);
            }
        }
    }

    /**
     * Private broadcast action that ties the USB permission PendingIntent to mUsbReceiver, which
     * filters on it.
     */
    private static final String ACTION_USB_PERMISSION = "com.ralnovio.diary.USB_PERMISSION";

    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("health", "com.ralnovio.diary.HealthActivity.onCreate");

        // The theme is set before super.onCreate so that it applies to the window the activity
        // creates.
        setTheme(R.style.MainTheme);
        super.onCreate(savedInstanceState);

        // When the running Application is not a HealthApp, it is restored in place and the user is
        // told with a long toast before setup continues.
        if (!(getApplication() instanceof HealthApp)) {
            Log.d("health", "HealthActivity.onCreate: !(getApplication() instanceof HealthApp)");
            HealthApp.restoreHealthApp(getApplication());
            Toast.makeText(this, "Application was recently restored from backup. Restoring...", Toast.LENGTH_LONG).show();
        }

        Network.m_activityToOpen = getClass();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.main_screen);

        m_nNativePtr = GetNativeCallback();
        HealthView healthView = new HealthView(this);
        setView(R.id.context, healthView);

        // Each helper gets this activity. Their results come back through onActivityResult, which
        // forwards every result to them.
        BarcodeScanner.init(this);
        Barcode.init(this);
        ImagePicker.init(this);
        ContactPicker.init(this);

        // NFC setup needs both the granted permission and the hardware feature; if either is
        // missing, m_bIsNFCon stays false and NFC is never dispatched to this activity.
        boolean bNFCExistAndWeHavePermission = CheckPermission(android.Manifest.permission.NFC) && getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
        Logger.str("Activity.onCreate: nfc exists and we have permission? " + bNFCExistAndWeHavePermission);
        if (bNFCExistAndWeHavePermission) {
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            boolean bNFCAdapterIsOn = mNfcAdapter != null && mNfcAdapter.isEnabled();
            Logger.str("Activity.onCreate: nfc adapter available? " + bNFCAdapterIsOn);
            if (bNFCAdapterIsOn) {
                m_bIsNFCon = true;

                // FLAG_ACTIVITY_SINGLE_TOP makes tag intents arrive in onNewIntent of this running
                // instance rather than starting a new activity.
                Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                m_PendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

                // One filter covers the tech, NDEF and plain tag actions together.
                IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
                ndef.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
                ndef.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
                m_Filters = new IntentFilter[]{ndef};

                // Tech-discovered dispatch is limited to tags that expose NfcF.
                m_TechLists = new String[][]{new String[]{NfcF.class.getName()}};
            }
        }
        SpbExceptionHandler.installHandler(this);

        HealthApp.clearPendingGCMNotification();

        if (isKioskModeActive()) {
            // Applies the kiosk window flags at start-up when native code already reports kiosk
            // mode as active.
            onKioskModeChanged(true, isKioskAlwaysOnModeActive());
        }
        //TODO: move out of the UI
        mUsbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The receiver stays registered for the activity's lifetime. onDestroy unregisters it only
        // while mUsbPermissionIntent is non-null.
        registerReceiver(mUsbReceiver, filter);

        // The launch intent is handled only after the native pointer, view and helpers are set up,
        // so native callbacks have something to act on.
        handleIntent(getIntent());
        applyTheme();
    }

    /**
     * Non-null from onCreate until onDestroy clears it, so it also marks that mUsbReceiver is
     * registered; requestUsbPermission replaces it.
     */
    private PendingIntent mUsbPermissionIntent;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() { // always calls onReceive in the UI thread
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.str("HealthActivity.mUsbReceiver("+action+")");

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver object itself around reading the device and reporting the
                // result.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A missing EXTRA_PERMISSION_GRANTED counts as a denial; the device is used
                    // only in the log line.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Logger.str("permission granted for device " + device);
                        onUsbPermissionResult(true);
                    }
                    else {
                        Logger.str("permission denied for device " + device);
                        onUsbPermissionResult(false);
                    }
                }
            }
        }
    };

    public void applyTheme () {
        // Below API 21 nothing is changed. From 21 on, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed
        // for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int toolbarColor = getToolbarColor();
            if (toolbarColor != 0) {
                window.setStatusBarColor(toolbarColor);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh HealthView replaces the one in R.id.context on every resume, including the first
        // one right after onCreate.
        HealthView healthView = new HealthView(this);
        setView(R.id.context, healthView);

        // Paired with BtMan.suspend in onPause.
        BtMan.resume();

        startServicesIfPossible();

        if (m_bIsNFCon) {
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mNfcAdapter != null) {
                // Foreground dispatch may only be enabled while the activity is resumed; onPause
                // disables it again.
                mNfcAdapter.enableForegroundDispatch(this, m_PendingIntent, m_Filters, m_TechLists);
            }
        }

        HealthApp.clearPendingGCMNotification();
    }

    /**
     * Trace while the process stays in the background: counts 0→1, 1→2 and 2→3 each schedule a
     * retry one second later, and the call that sees 3 returns at once. Each check, including one
     * that ends early on a null manager or process list, uses up one attempt.
     */
    private void startServicesIfPossible() {
        // At most three attempts are made in a row, each one second apart when the process is not
        // yet in the foreground. A successful start resets the counter for the next resume.
        if (m_nStartServicesAttempts >= MAX_START_SERVICES_ATTEMPTS) {
            return;
        }
        m_nStartServicesAttempts++;
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null) return;
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) return;
        // Only the first process entry is checked. Lower importance values mean more important, so
        // anything at or below IMPORTANCE_FOREGROUND counts as foreground.
        if (appProcesses.get(0).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            m_nStartServicesAttempts = 0;
            startServices();
        } else {
            // The task runs on the Timer's thread, so retried starts call startServices off the UI
            // thread.
            mServicesStartDelayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startServicesIfPossible();
                }
            }, START_SERVICES_FAILURE_DELAY);
        }
    }

    /**
     * startService keeps HealthService running independently of the binding, and bindService
     * attaches this activity to it. Play Services are then checked before a push token is
     * requested.
     */
    private void startServices() {
        Logger.str("Activity.startServices()");
        Intent intent = new Intent(HealthService.ACTION_START).setClass(this, HealthService.class);
        startService(intent);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Besides returning false, the check may show the Play Services error dialog when the
        // problem is one the user can resolve.
        boolean bPlayServicesAvailable = checkPlayServices();
        Logger.str("Activity.onCreate: Google Play Services available? " + bPlayServicesAvailable);
        if (bPlayServicesAvailable) {
            try {
                FirebaseInstanceId.getInstance()
                        .getInstanceId()
                        .addOnCompleteListener(task -> {
                            try {
                                String token = null;
                                if (task.getResult() != null) {
                                    token = task.getResult().getToken();
                                }
                                Logger.str("GCM Registration Token: " + token);
                                GcmListenerService.setGCMRegistrationID(token);
                            } catch (RuntimeExecutionException e) {
                                e.printStackTrace();
                            }
                        });
            } catch (RuntimeExecutionException e) {
                e.printStackTrace();
            }
        }
        // The bind above has not connected yet on a first start, so the timer is restarted here
        // only when a connection from an earlier bind already exists.
        if (mbHealthServiceBound && mHealthService != null) {
            Logger.str("HealthActivity::onResume: Setting HeathService timers check period to active frequency 5 sec");
            mHealthService.restartTimer(HealthService.TICK_INTERVAL_MILLIS_ACTIVE);
        }
    }

    @Override
    public boolean onKeyDown(int nKyeCode, KeyEvent event) {
        if (nKyeCode == KeyEvent.KEYCODE_VOLUME_DOWN || nKyeCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (onVolumeKey(nKyeCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                return true;
            }
        }
        return super.onKeyDown(nKyeCode, event);
    } // onKeyDown

    /**
     * Compares the installer package name with one fixed store package; a null installer (for
     * example, an app installed over adb) gives false.
     */
    private boolean isInstalledFromAmazonStore() {
        PackageManager packageManager = getPackageManager();
        String installerPackageName = packageManager.getInstallerPackageName(getPackageName());
        return installerPackageName != null && installerPackageName.equals("com.amazon.venezia");
    }

    /**
     * Three checks run in order: the native switch, the installer, then device availability. For
     * example, a result of SERVICE_VERSION_UPDATE_REQUIRED is user-resolvable, so the dialog is
     * shown, yet false is still returned for this call.
     */
    private boolean checkPlayServices() {
        if (isDisabledGooglePlayServicesCheck()) {
            return false;
        }
        if (isInstalledFromAmazonStore()) {
            return false;
        }

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Logger.str("HealthActivity::checkPlayServices: UserResolvableError.");
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Logger.str("HealthActivity::checkPlayServices: This device is not supported for GCM.");
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        BtMan.suspend();

        if (mbHealthServiceBound && mHealthService != null) {
            // The service drops to the suspended tick period unless a Bluetooth activity is
            // running, in which case it keeps the active period.
            if (isPauseTimersOnDeactivate()) {
                Logger.str("HealthActivity::onPause: Setting HeathService timers check period to suspended frequency 60 sec");
                mHealthService.restartTimer(HealthService.TICK_INTERVAL_MILLIS_SUSPENDED);
            }
        }

        if(m_bIsNFCon) {
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mNfcAdapter != null) {
                // Disabled during onPause because foreground dispatch must not outlive the resumed
                // state.
                mNfcAdapter.disableForegroundDispatch(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Logger.str("HealthActivity::onDestroy()");
        // Stops any pending start retry so that it cannot run after the activity is gone; a
        // cancelled Timer cannot schedule again.
        mServicesStartDelayTimer.cancel();
        // unbindService throws if the connection is not bound, so the flag guards it here, as in
        // exit.
        if (mbHealthServiceBound) {
            unbindService(mServiceConnection);
            mHealthService = null;
            mbHealthServiceBound = false;
        }
        if (mUsbPermissionIntent != null) {
            unregisterReceiver(mUsbReceiver);
            mUsbPermissionIntent = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.str("HealthActivity::onNewIntent " + intent.getAction());
        handleIntent(intent);

        if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag extra = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The same Tag, possibly null, goes to both NFC modules.
            NFCDiscovery.onNFCTagReceived(extra);
            NFCTransport.onNFCTagReceived(extra);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.str("HealthActivity::onActivityResult() requestCode = " + requestCode + " resultCode = " + resultCode);
        BarcodeScanner.onActivityResult(requestCode, resultCode, data);
        ImagePicker.onActivityResult(requestCode, resultCode, data);
        ContactPicker.onActivityResult(requestCode, resultCode, data);
        GoogleFitController.onActivityResult(requestCode, resultCode, data);
        SmartLock.onActivityResult(requestCode, resultCode, data);
        GoogleFitStepCounter.Companion.onActivityResult(requestCode, resultCode);
        if (requestCode == LOCATION_SERVICES_RESOLUTION_REQUEST) {
            Logger.str("HealthActivity::OnActivityResult() for LOCATION_SERVICES_RESOLUTION_REQUEST with result code " + resultCode);
            // Only RESULT_OK counts as acceptance, so a cancelled dialog reports false.
            final boolean bUserPressedYesButton = (resultCode == RESULT_OK);
            onLocationServicesResult(bUserPressedYesButton);
        }
    }

    /**
     * Carries the text to the UI thread for showToast.
     */
    class ToastShower implements Runnable {
        final String m_strText;

        public ToastShower(String strText) {
            this.m_strText = strText;
        }

        public void run() {
            Toast.makeText(HealthActivity.this, m_strText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Can be called from any thread; null or empty text shows nothing.
     */
    void showToast(String strText) {
        if (strText == null || strText.isEmpty())
            return;

        runOnUiThread(new ToastShower(strText));
    }

    @Override
    public void finish() {
        Logger.str("HealthActivity::finish()");
        super.finish();
    }

    @Override
    public void exit() {
        Logger.str("HealthActivity::exit()");

        // unbind and stop service
        if (mbHealthServiceBound)
            unbindService(mServiceConnection);
        mHealthService = null;
        mbHealthServiceBound = false;

        stopService(new Intent(HealthService.ACTION_STOP).setClass(this, HealthService.class));

        finish();
        System.exit(0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // While kiosk mode is active, losing focus (for example to a pulled-down system panel)
        // triggers a broadcast asking system dialogs to close.
        if (isKioskModeActive() && !hasFocus) {
            Logger.str("KioskMode: found lost focus, sending Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isKioskModeActive() && blockedKeys.contains(event.getKeyCode())) {
            Logger.str("KioskMode: blocked forbidden key event (" + event.getKeyCode() + ")");
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * With keepScreenOn false, kiosk mode adds no flags and leaves any existing ones in place.
     * Leaving kiosk mode clears all four flags, including the FLAG_DISMISS_KEYGUARD that onCreate
     * added.
     */
    public void onKioskModeChanged(boolean kioskModeActive, boolean keepScreenOn) {
        if (kioskModeActive) {
            if (keepScreenOn) {
                getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                Logger.str("KioskMode: keep screen on");
            } else
                Logger.str("KioskMode: get on notification");
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            Logger.str("KioskMode: no longer keep screen on");
        }
    }

    /**
     * Always returns true. Without Play Services it opens the system location settings screen and
     * does nothing else. Otherwise it checks the settings for a high-accuracy request with a 30000
     * ms interval and a 5000 ms fastest interval, and the result is handled asynchronously.
     */
    public boolean requestLocationServices() {
        Logger.str("requestLocationServices");
        if (!checkPlayServices()) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
            return true;
        }

        if (m_googleApiClient == null) {
            m_googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .build();
        }
        // connect() returns before the client is connected; onConnected only logs.
        m_googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Makes the resolution dialog show even when location is only partly enabled.
        builder.setAlwaysShow(true);
        final Activity act = this;

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(m_googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult r) {
                final Status status = r.getStatus();
                final LocationSettingsStates state = r.getLocationSettingsStates();
                // SUCCESS does not notify native code from this method; RESOLUTION_REQUIRED
                // reports back later through onActivityResult; other status codes are ignored.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Logger.str("LocationSettingsResult:LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
                        onLocationServicesResult(false); // resume C++
                        break;
                    case LocationSettingsStatusCodes.SUCCESS:
                        Logger.str("LocationSettingsResult:LocationSettingsStatusCodes.SUCCESS");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Logger.str("LocationSettingsResult:LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
                        try {
                            status.startResolutionForResult(act, LOCATION_SERVICES_RESOLUTION_REQUEST);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });

        return true;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.str("HealthActivity::onConnected() google services client");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.str("HealthActivity::onConnectionSuspended() google services client");
    }


    /**
     * Returns false without asking when the permission is already held, when the package lookup
     * fails, or when any permission in the list is not declared in the manifest. A true result
     * means the system dialog was requested and the outcome will reach onRequestPermissionsResult.
     */
    public boolean requestPermission(int nRequestCode) {
        Logger.str("requestPermission");
        if (HealthApp.getInstance().hasPermission (nRequestCode)) {
            return false;
        }
        String[] permissionsList = Utils.getPermissionsList(nRequestCode);
        boolean permissionsAreSuspect;
        final PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> appPermissions = Arrays.asList(packageInfo.requestedPermissions);
            // For example, if the list holds two permissions and only one is in
            // requestedPermissions, containsAll fails and no request is made.
            permissionsAreSuspect = !appPermissions.containsAll (Arrays.asList(permissionsList));
        } catch (PackageManager.NameNotFoundException ignore) {
            permissionsAreSuspect = true;
        }
        if (permissionsAreSuspect) {
            return false;
        }

        Logger.str("requesting following permissions: " + Arrays.toString(permissionsList) + " for code " + nRequestCode);
        ActivityCompat.requestPermissions(this, permissionsList, nRequestCode);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which happens when the request is interrupted, counts as
        // rejected.
        boolean isGranted = grantResults.length > 0;
        for (int result : grantResults) {
            // Any single denial makes the whole request count as rejected.
            if (!isGranted || result != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }
        }

        // The Bluetooth request is reported without consulting the permission list. Every other code
        // is reported only if it maps to a non-empty permission list.
        if (requestCode == Utils.REQUEST_BLUETOOTH_PERMISSIONS) {
            Logger.str("onRequestPermissionsResult REQUEST_BLUETOOTH_PERMISSIONS: " + (isGranted ? "granted" : "rejected"));
            onPermissionResult(isGranted);
        } else {
            String[] permissionsList = Utils.getPermissionsList(requestCode);
            if (permissionsList.length > 0) {
                Logger.str("onRequestPermissionsResult " + Arrays.toString(permissionsList) + ": " + (isGranted ? "granted" : "rejected"));
                onPermissionResult(isGranted);
            } else {
                Logger.err("onRequestPermissionsResult: unexpected request " + requestCode);
            }
        }
    }

    public void setKeepScreenOn(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void clearKeepScreenOn(){
        // This also clears a keep-screen-on flag that kiosk mode set, since both use the same
        // window flag.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public boolean requestUsbPermission(final UsbManager usbManager, final UsbDevice usbDevice) {
        mUsbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(usbDevice, mUsbPermissionIntent);

        return true;
    }

    /**
     * Compared exactly with the intent's type in handleIntent.
     */
    private static final String PDF_TYPE = "application/pdf";
    /**
     * Copies the shared stream in 1024-byte chunks into external storage, overwriting any file of
     * the same name. It then reports the full path and the raw last path segment to native code.
     * Any exception, including a URI with no path segment, is printed, and native code is not
     * notified.
     */
    private void processSharedFile(Uri fileURI) {
        Logger.str("Pdf file received. uri: " + fileURI.toString());

        try {
            // keep only the bare file name so the copy stays inside the storage directory
            File outputFile = new File(Utils.getExternalStorageDir(this), new File(fileURI.getLastPathSegment()).getName());
            InputStream is = getContentResolver().openInputStream(fileURI);
            OutputStream os = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024];
            int length;

            // read returns -1 at end of stream, which ends the loop along with a zero-length read.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            //Close the streams
            os.close();
            is.close();

            onFileShared(outputFile.getPath(), fileURI.getLastPathSegment());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
