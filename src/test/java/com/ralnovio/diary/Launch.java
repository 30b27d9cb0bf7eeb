package com.ralnovio.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Launches HealthActivity as Android does, with HealthService created and bindable.
 */
final class Launch {
    /**
     * Holds the service from the last activity() call. Each call replaces it without destroying
     * the previous one.
     */
    static ServiceController<HealthService> service;

    static ActivityController<HealthActivity> activity(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(HealthService.class).create();
        // Binding to HealthService then returns this instance's binder instead of creating another
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HealthService.class), service.get().onBind(new Intent()));
        return Robolectric.buildActivity(HealthActivity.class, intent).setup();
    }

    /**
     * Delivers a broadcast to the receivers the manifest's filters match, data schemes included
     * (Robolectric's own delivery to manifest receivers matches on actions only).
     */
    static void toManifestReceivers(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each match gets a new receiver instance, whose onReceive is called synchronously on the
        // calling thread.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
    }
}
