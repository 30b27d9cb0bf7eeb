/*
 * Maps boot, time-zone-change and package-replaced broadcasts to native event codes and makes sure
 * HealthService is running. After boot in kiosk mode it also opens HealthActivity.
 */
package com.ralnovio.diary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dalnozo.logger.Logger;

public class SystemEventReceiver extends BroadcastReceiver {
    static final int SYSEVT_BOOT = 0;
    static final int SYSEVT_MY_PACKAGE_REPLACED = 1;
    /**
     * Time zone changes and package replacement are both reported to native code as 1.
     */
    static final int SYSEVT_TIME_ZONE = 1;

    static native void OnSystemEvent(int eventType);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A null or empty action returns before the HealthApp restore.
        if (action == null || action.equals(""))
            return;

        // -1 marks an unrecognised action, and everything below is skipped for it.
        int eventType = -1;

        // restore the application if the receiver was started without HealthApp
        if (!(context.getApplicationContext() instanceof HealthApp)) {
            Log.d("health", "HealthActivity.onCreate: !(getApplication() instanceof HealthApp)");
            HealthApp.restoreHealthApp(context.getApplicationContext());
        }

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            eventType = SYSEVT_BOOT;
        } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
                action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            eventType = SYSEVT_TIME_ZONE;
        }

        Logger.str("SystemEventReceiver.onReceive(" + eventType + ")");

        if (eventType >= 0) {
            // starts the service
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(new Intent(HealthService.ACTION_START)
                        .setClass(context.getApplicationContext(), HealthService.class));
            } else {
                if (HealthService.areBackgroundOperationsEnabled()) {
                    context.startForegroundService(new Intent(HealthService.ACTION_START)
                            .setClass(context.getApplicationContext(), HealthService.class));
                }
            }

            // pass the event on to native code
            OnSystemEvent(eventType);

            // After boot in kiosk mode the activity is launched directly. FLAG_ACTIVITY_NEW_TASK
            // is required because a receiver's context has no task to launch into.
            if (eventType == SYSEVT_BOOT && HealthActivity.isKioskModeActive()) {
                Logger.str("KioskMode: starting service and activity");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) context.startService(new Intent(HealthService.ACTION_START)
                        .setClass(context.getApplicationContext(), HealthService.class));

                Intent i = new Intent(context, HealthActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }
}
