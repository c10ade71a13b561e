/*
 * Handles an alarm broadcast by briefly waking the screen and re-sending the alarm's mode, ID,
 * title, face type and advance minutes as a "GetAlarmDetails" broadcast for whichever part of the
 * app listens for it.
 */
package com.selderen.emitwatch.Utility.Broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE , "emit:AlarmFires");
        // The 1500 ms timeout frees the lock even if the release below is never reached.
        wl.acquire(1500);

        Intent startFaceIntent;

        // With no extras nothing is relayed, but the screen is still woken and the lock released.
        if(intent.getExtras() != null){
            Bundle bundle = intent.getExtras();
            // Missing keys fall back to -1, "(No Title)" or 0 so the receiver of the relay always
            // gets every field.
            int mode = bundle.getInt("Mode", -1);
            long alarmID = bundle.getLong("AlarmID", -1);
            String title = bundle.getString("Title", "(No Title)");
            int faceType = bundle.getInt("FaceType", -1);
            int minutesInAdvance = bundle.getInt("MinutesInAdvance", 0);

            startFaceIntent = new Intent("GetAlarmDetails");
            startFaceIntent.putExtra("Mode", mode);
            startFaceIntent.putExtra("AlarmID", alarmID);
            startFaceIntent.putExtra("Title", title);
            startFaceIntent.putExtra("FaceType", faceType);
            startFaceIntent.putExtra("MinutesInAdvance", minutesInAdvance);

           context.sendBroadcast(startFaceIntent);
        }

        wl.release();
    }

}
