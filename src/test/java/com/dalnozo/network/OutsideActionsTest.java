/*
 * Checks the Network helpers that hand work to other apps or to system services. These cover
 * opening a URL in another app or in a dialog holding a WebView, composing e-mail with attachments
 * shared through a FileProvider, phone calls and SMS, sharing text, launching installed packages,
 * and passing the install referrer to Engine. Each helper returns a boolean. A true result is
 * checked against the intent Robolectric recorded as started, and a false one against nothing
 * having been started. Engine's recorded calls and the referrer client's canned response are
 * static, so tearDown puts both back after each test.
 */
package com.dalnozo.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.telephony.SmsManager;
import android.webkit.WebView;

import com.android.installreferrer.api.InstallReferrerClient;

import engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OutsideActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Engine.reset();
        // The referrer test relies on SERVICE_UNAVAILABLE with no referrer for its first call, so
        // a test that switched the response to OK must not leave it behind.
        InstallReferrerClient.setResponseForTest(InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE, null);
    }

    /**
     * Returns and consumes the next activity intent the application started, or null when none is
     * left.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openUrlInBrowserOrWebView() {
        // With true, the URL goes out in an ACTION_VIEW intent for another app. An empty URL gives
        // false.
        assertTrue(Network.OpenURL(app, "https://example.org/help", true));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());
        assertFalse(Network.OpenURL(app, "", true));

        // The WebView path needs an Activity to host its dialog, so a real one is built and set up
        // first.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Network.OpenURL(activity, "https://example.org/terms", false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The WebView is the first child of the dialog's content frame and is sized to the full
        // screen width.
        WebView web = (WebView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/terms", shadowOf(web).getLastLoadedUrl());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, web.getLayoutParams().width);
    }

    @Test
    public void emailSharesAttachmentsThroughFileProvider() throws Exception {
        File report = new File(app.getFilesDir(), "report.csv");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write("bp,120".getBytes());
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attachment lies inside getFilesDir(), a root the provider shares, so the file
        // becomes a content URI.
        assertTrue(Network.createEMail(activity, "{\"addresses\":[\"doc@example.org\"],\"subject\":\"Readings\",\"body\":\"<b>hi</b>\","
                + "\"ishtml\":true,\"attachments\":[{\"filename\":\"" + report.getAbsolutePath() + "\"}]}"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in a chooser, and "ishtml":true makes its type text/html.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", mail.getType());
        assertArrayEquals(new String[]{"doc@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Readings", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // This flag gives receivers read access to the attached URIs. Reading the stream back
        // proves that the content URI resolves to the file written above.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ralnovio.diary.provider", streams.get(0).getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(streams.get(0))) {
            assertEquals("bp,120", new String(in.readAllBytes()));
        }
        // the FileProvider shares only the roots its paths file names
        assertFalse(Network.createEMail(activity, "{\"addresses\":[],\"attachments\":[{\"filename\":\"/etc/hosts\"}]}"));
    }

    @Test
    public void emailErrorsGiveFalse() {
        // A missing "addresses", a missing "attachments", broken JSON and a null context each give
        // false, and none of them starts an activity.
        assertFalse(Network.createEMail(app, "{\"attachments\":[]}"));
        assertFalse(Network.createEMail(app, "{\"addresses\":[]}"));
        assertFalse(Network.createEMail(app, "{broken"));
        assertFalse(Network.createEMail(null, "{\"addresses\":[],\"attachments\":[]}"));
        assertNull(nextStarted());
    }

    @Test
    public void phoneCallAndSms() {
        // A call or an SMS compose screen is started from an Activity, so that activity's own
        // queue of started intents is read.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Network.makePhoneCall(activity, "+4412345"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        // The number is placed in a tel: URI on ACTION_CALL, and an empty number gives false.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4412345", call.getDataString());
        assertFalse(Network.makePhoneCall(app, ""));

        // With true, an SMS compose intent to smsto: is started with the text in "sms_body". With
        // false, the message is sent directly through SmsManager, and no activity is involved.
        assertTrue(Network.sendSMS(activity, "555", "BP 120/80", true));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:555", sms.getDataString());
        assertEquals("BP 120/80", sms.getStringExtra("sms_body"));
        assertTrue(Network.sendSMS(app, "556", "direct", false));
        assertEquals("556", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // An empty number gives false even when a compose screen is requested.
        assertFalse(Network.sendSMS(app, "", "x", true));
    }

    @Test
    public void macShareAndOtherApps() {
        // Only that some value is returned is checked.
        assertNotNull(Network.getMAC(app));
        assertTrue(Network.shareApp(app, "Try the diary", "Share", "Diary"));
        // shareApp starts a chooser whose wrapped intent carries the first argument as text and
        // the third as subject. Empty text gives false.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try the diary", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Diary", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(Network.shareApp(app, "", "Share", "Diary"));

        // Before either package is installed, neither helper finds a target, so both return false.
        assertFalse(Network.openExternalApp(app, "com.example.scale"));
        assertFalse(Network.CallGoogleDuo(app));
        install("com.example.scale");
        install("com.caresclix");
        assertTrue(Network.openExternalApp(app, "com.example.scale"));
        assertEquals("com.example.scale", nextStarted().getComponent().getPackageName());
        // Once the second package is installed, this helper launches that package's launcher
        // activity.
        Network.CallDoctorsOffice(app);
        assertEquals("com.caresclix", nextStarted().getComponent().getPackageName());
    }

    /**
     * Registers a package together with one activity filtered for MAIN and LAUNCHER, which a
     * launch by package name needs in order to resolve. A bare installPackage would leave no
     * activity to start.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void installReferrerReachesEngineOnlyWhenStoreAnswers() {
        // The canned response is still SERVICE_UNAVAILABLE here, so no referrer reaches Engine.
        Network.requestInstallReferrerId(app);
        assertNull(Engine.last("Network.onReferrerId"));
        // With OK, the referrer string becomes the first argument of Network.onReferrerId.
        InstallReferrerClient.setResponseForTest(InstallReferrerClient.InstallReferrerResponse.OK, "utm_source=clinic");
        Network.requestInstallReferrerId(app);
        assertEquals("utm_source=clinic", Engine.last("Network.onReferrerId").arg(0));
    }
}
