/*
 * Started service that keeps an active media session with a remote volume provider, so volume key
 * presses reach onAdjustVolume. That callback logs the direction and wakes the screen.
 */
package com.selderen.emitwatch.Utility.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

public class VolumeService extends Service {

    /**
     * Created in onCreate and released in onDestroy.
     */
    private MediaSessionCompat mediaSession;

    @Override
    public void onCreate(){
        super.onCreate();

        mediaSession = new MediaSessionCompat(this, "VolumeService");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        //Set the playback state to playing
        PlaybackStateCompat state = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 0).build();
        mediaSession.setPlaybackState(state);

        // Relative control reports only a direction (-1, 0 or 1) rather than an absolute level;
        // 100 is the maximum and 50 the starting value.
        VolumeProviderCompat myVolumeProvider = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, 100, 50) {
            @Override
            public void onAdjustVolume(int direction) {
                Log.i("VOLUME", Integer.toString(direction));

                // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken, and
                // ON_AFTER_RELEASE keeps it lit for the normal timeout after release, so acquiring
                // and releasing at once is enough to wake it.
                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "emit:WakeScreen");
                wl.acquire();
                wl.release();
            }
        };

        // Remote playback sends volume keys to the provider instead of changing a local audio
        // stream.
        mediaSession.setPlaybackToRemote(myVolumeProvider);
        mediaSession.setActive(true);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releasing the session stops it from capturing volume keys after the service ends.
        mediaSession.release();
    }

}
