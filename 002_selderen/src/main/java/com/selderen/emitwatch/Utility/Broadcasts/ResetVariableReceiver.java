/*
 * Wakes the screen, logs the current time and sends an extra-free "ResetPedometer" broadcast for
 * the pedometer code to reset on.
 */
package com.selderen.emitwatch.Utility.Broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import org.joda.time.DateTime;

public class ResetVariableReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "emit:ResetVariable");
        // Timed acquire so the lock expires by itself after 1500 ms if release is skipped.
        wl.acquire(1500);

        Log.i("Date Change", new DateTime().toString());

        Intent callbackIntent = new Intent("ResetPedometer");

        context.sendBroadcast(callbackIntent);

        wl.release();
    }
}
