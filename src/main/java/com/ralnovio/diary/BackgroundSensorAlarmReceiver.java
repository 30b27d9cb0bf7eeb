/*
 * Handles an alarm broadcast by restarting the health service, but only on older platform
 * releases.
 */
package com.ralnovio.diary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalnozo.logger.Logger;

/** Restarts the health service on alarm, only on releases before Lollipop. */
public class BackgroundSensorAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.str("BackgroundSensorAlarmReceiver::onReceive()");
        // On Lollipop and later this receiver only logs the broadcast and starts nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            context.startService(new Intent(HealthService.ACTION_START).setClass(context, HealthService.class));
        }
    }

}
