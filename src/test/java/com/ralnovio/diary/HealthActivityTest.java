/*
 * Exercises HealthActivity under Robolectric: launch and new intents, shared files, NFC tags,
 * runtime and USB permissions, location settings, volume keys, kiosk window flags, toasts, exit
 * and activity results. Each behaviour is checked through the calls the Engine double records or
 * through the shadows of the app and the activity. Launch.activity starts an activity for an
 * intent and returns its controller. Play Services availability and the signed-in account are
 * static test settings. tearDown therefore resets them to SUCCESS and no account, as well as
 * resetting Engine.
 */
package com.ralnovio.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.dalnozo.GoogleFit.GoogleFitController;
import com.dalnozo.SmartLock.SmartLock;
import com.dalnozo.barcodescanner.BarcodeScanner;
import com.dalnozo.contactpicker.ContactPicker;
import com.dalnozo.imagepicker.ImagePicker;
import com.dalnozo.internal.InternalTransport;
import com.dalnozo.network.Network;
import com.dalnozo.nfc.NFCDiscovery;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HealthActivityTest {
    private final HealthApp app = (HealthApp) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Engine.reset();
        GoogleApiAvailability.setAvailabilityForTest(ConnectionResult.SUCCESS);
        GoogleSignIn.signInForTest(null);
    }

    /**
     * Runs the tasks posted to the main looper; broadcasts, toasts and several callbacks are
     * checked only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void intentDataAndNotificationActionReachEngine() {
        // The intent's data URI goes to onExternalParam, and the notification action's id and JSON
        // extra reach onNotificationAction as its first two arguments.
        Intent intent = new Intent(Network.NOTIFICATION_ACTION, Uri.parse("diary://open"))
                .putExtra(Network.EXTRA_NOTIFICATION_ACTION_ID, 7)
                .putExtra(Network.EXTRA_NOTIFICATION_ACTION_DATA, "{\"a\":1}");
        Launch.activity(intent);
        assertEquals("diary://open", Engine.last("HealthActivity.onExternalParam").arg(0));
        assertEquals(7, Engine.last("HealthActivity.onNotificationAction").arg(0));
        assertEquals("{\"a\":1}", Engine.last("HealthActivity.onNotificationAction").arg(1));
    }

    @Test
    public void sharedPdfIsCopiedUnderItsBareName() throws Exception {
        // The PDF written to the cache directory is shared to the activity through EXTRA_STREAM.
        File pdf = new File(app.getCacheDir(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4".getBytes());
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf));
        Launch.activity(intent);
        Engine.Call shared = Engine.last("HealthActivity.onFileShared");
        // The copy lands in the external files directory under the file name alone, and the engine
        // gets that path and the bare name; the content check shows the bytes were copied as well.
        File copy = new File(app.getExternalFilesDir(null), "report.pdf");
        assertEquals(copy.getPath(), shared.arg(0));
        assertEquals("report.pdf", shared.arg(1));
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void nfcTagIntentReachesDiscovery() {
        // The NFC feature is switched on before launch, and discovery is started before the tag
        // arrives through newIntent; onDeviceFound carries the tag's id string as its third
        // argument.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<HealthActivity> controller = Launch.activity(new Intent());
        NFCDiscovery discovery = NFCDiscovery.create(app);
        discovery.start(5);
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{1}, new android.os.Bundle[]{new android.os.Bundle()}, 0L);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        discovery.stop();
        assertEquals("NFC:0102030400000000", Engine.last("NFCDiscovery.onDeviceFound").arg(2));
    }

    @Test
    public void requestPermissionAsksOnlyForMissingOnes() {
        HealthActivity activity = Launch.activity(new Intent()).get();
        // With BODY_SENSORS missing, code 20 starts a request with 20 as its request code and
        // returns true.
        assertTrue(activity.requestPermission(20));
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        // Once the permission is granted nothing is left to ask for and false comes back; code 77
        // returns false too.
        assertFalse(activity.requestPermission(20));
        assertFalse(activity.requestPermission(77));
    }

    @Test
    public void permissionResultsReachEngineByCode() {
        HealthActivity activity = Launch.activity(new Intent()).get();
        // Code 10 granted reports true and code 20 denied reports false.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.BLUETOOTH}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, Engine.last("HealthActivity.onPermissionResult").arg(0));
        activity.onRequestPermissionsResult(20, new String[]{Manifest.permission.BODY_SENSORS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(false, Engine.last("HealthActivity.onPermissionResult").arg(0));
        // an interrupted request comes back with empty arrays
        activity.onRequestPermissionsResult(10, new String[0], new int[0]);
        // Empty arrays count as not granted.
        assertEquals(false, Engine.last("HealthActivity.onPermissionResult").arg(0));
        // A result for code 77 is not forwarded, so four results give three calls.
        activity.onRequestPermissionsResult(77, new String[0], new int[0]);
        assertEquals(3, Engine.calls("HealthActivity.onPermissionResult").size());
    }

    @Test
    public void locationServicesResolutionComesBackToEngine() {
        HealthActivity activity = Launch.activity(new Intent()).get();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS on there is nothing to resolve: the request returns true and no result is
        // reported.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(activity.requestLocationServices());
        idle();
        assertNull(Engine.last("HealthActivity.onLocationServicesResult"));

        // With all providers off, the location settings screen is started for result with code
        // 9001, and RESULT_OK for that code reports true.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        activity.requestLocationServices();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.intent.getAction());
        assertEquals(9001, resolution.requestCode);
        activity.onActivityResult(9001, Activity.RESULT_OK, null);
        assertEquals(true, Engine.last("HealthActivity.onLocationServicesResult").arg(0));

        // With all providers removed, the request reports false once the looper has run.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).removeProvider(provider);
        }
        activity.requestLocationServices();
        idle();
        assertEquals(false, Engine.last("HealthActivity.onLocationServicesResult").arg(0));
    }

    @Test
    public void locationSettingsScreenWithoutPlayServices() {
        // When Play Services reports SERVICE_INVALID, the location settings screen is opened with
        // a plain startActivity, and the request still returns true.
        GoogleApiAvailability.setAvailabilityForTest(ConnectionResult.SERVICE_INVALID);
        HealthActivity activity = Launch.activity(new Intent()).get();
        assertTrue(activity.requestLocationServices());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void usbPermissionBroadcastReachesEngine() {
        HealthActivity activity = Launch.activity(new Intent()).get();
        // A null device is accepted; the grant arrives as a broadcast on the app's USB permission
        // action and reaches the engine after the looper runs.
        assertTrue(activity.requestUsbPermission((UsbManager) app.getSystemService(Context.USB_SERVICE), null));
        app.sendBroadcast(new Intent("com.ralnovio.diary.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals(true, Engine.last("HealthActivity.onUsbPermissionResult").arg(0));
    }

    @Test
    public void volumeKeysGoToEngineUnlessKiosk() {
        HealthActivity activity = Launch.activity(new Intent()).get();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Outside kiosk mode, volume up reaches onVolumeKey with true as its first argument, and
        // the engine's answer true is what dispatchKeyEvent returns.
        Engine.answer("HealthActivity.onVolumeKey", true);
        assertTrue(activity.dispatchKeyEvent(up));
        assertEquals(true, Engine.last("HealthActivity.onVolumeKey").arg(0));

        // In kiosk mode, volume down is consumed without calling the engine, so the count stays at
        // one.
        Engine.answer("HealthActivity.isKioskModeActive", true);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(1, Engine.calls("HealthActivity.onVolumeKey").size());
    }

    @Test
    public void kioskModeFlagsFocusAndScreenOn() {
        HealthActivity activity = Launch.activity(new Intent()).get();
        // onKioskModeChanged(true, true) adds FLAG_SHOW_WHEN_LOCKED, and onKioskModeChanged(false,
        // false) leaves keep-screen-on cleared, which setKeepScreenOn and clearKeepScreenOn then
        // set and clear.
        activity.onKioskModeChanged(true, true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        activity.onKioskModeChanged(false, false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.setKeepScreenOn();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.clearKeepScreenOn();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Engine.answer("HealthActivity.isKioskModeActive", true);
        // Losing window focus in kiosk mode sends ACTION_CLOSE_SYSTEM_DIALOGS, checked as the
        // latest broadcast.
        activity.onWindowFocusChanged(false);
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void toastDropsEmptyText() {
        HealthActivity activity = Launch.activity(new Intent()).get();
        // Empty and null texts show no toast, so no toast exists after idling; a non-empty text is
        // shown as given.
        activity.showToast("");
        activity.showToast(null);
        idle();
        assertNull(ShadowToast.getLatestToast());
        activity.showToast("saved");
        idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitUnbindsStopsServiceAndFinishes() {
        HealthActivity activity = Launch.activity(new Intent()).get();
        // host.ExitGuard.run returns 0 for the activity's exit call; afterwards the activity is
        // finishing, HealthService has been stopped and at least one connection is unbound.
        assertEquals(Integer.valueOf(0), host.ExitGuard.run(activity::exit));
        assertTrue(activity.isFinishing());
        assertEquals(HealthService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
    }

    @Test
    public void activityResultsReachEveryConsumer() {
        HealthActivity activity = Launch.activity(new Intent()).get();
        // Each of the six consumers gets its own listener handle from 1 to 6, so each callback can
        // be told apart by its first argument.
        BarcodeScanner.setListener(1);
        ImagePicker.setListener(2);
        ContactPicker.setListener(3);
        GoogleFitController.create(activity).setListener(4);
        SmartLock.create(activity).setListener(5);
        GoogleSignIn.signInForTest(new GoogleSignInAccount("user@example.com"));
        InternalTransport transport = InternalTransport.create(app);
        transport.setListener(6);
        // Pairing the step counter starts an activity for result, and its request code is read
        // back from the shadow rather than written into the test.
        transport.pair("GoogleFit Step Counter", activity);
        int stepCounterRequest = shadowOf(activity).getNextStartedActivityForResult().requestCode;

        // Three cancelled and three OK results are fed in; after idling, the cancelled ones become
        // onError calls, BarcodeScanner with 1, ImagePicker with 0 and ContactPicker, and the OK
        // ones become true results for GoogleFitController, SmartLock and the transport pairing.
        activity.onActivityResult(5000, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(5100, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(5300, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(398, Activity.RESULT_OK, null);
        activity.onActivityResult(38723, Activity.RESULT_OK, null);
        activity.onActivityResult(stepCounterRequest, Activity.RESULT_OK, null);
        idle();
        assertArrayEquals(new Object[]{1L, 1}, Engine.last("BarcodeScanner.onError").args);
        assertArrayEquals(new Object[]{2L, 0}, Engine.last("ImagePicker.onError").args);
        assertEquals(3L, Engine.last("ContactPicker.onError").arg(0));
        assertArrayEquals(new Object[]{4L, true}, Engine.last("GoogleFitController.onRequestPermissionResult").args);
        assertArrayEquals(new Object[]{5L, true}, Engine.last("SmartLock.onSaveResult").args);
        assertArrayEquals(new Object[]{6L, true}, Engine.last("InternalTransport.onPairResult").args);
    }
}
