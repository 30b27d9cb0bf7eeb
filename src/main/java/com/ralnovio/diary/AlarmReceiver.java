/*
 * Handles an alarm broadcast by starting the health service, then hands the alarm to native code.
 */
package com.ralnovio.diary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnozo.logger.Logger;

public class AlarmReceiver extends BroadcastReceiver {
    native static void OnAlarm();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.str("AlarmReceiver.onReceive()");
        Context appCtx = context.getApplicationContext();
        // The intent names its target class explicitly, so it reaches only HealthService, and it
        // carries the start action.
        context.startService(new Intent(HealthService.ACTION_START).setClass(appCtx, HealthService.class));
        OnAlarm();
    }
}
