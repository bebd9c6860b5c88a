/*
 * Alerts the user by sound, vibration and a visual popup, each gated by a UserPrefs flag and by
 * the device ringer mode. Sound plays through a MediaPlayer that releases itself when playback
 * ends. A short-lived background thread stops the vibration. When the screen is on, the popup is a
 * toast posted to the main looper; when it is off, it is an activity launched through a
 * PendingIntent.
 */
package net.valrivio.sail.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.MessagePopupActivity;
import net.valrivio.sail.R;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.config.UserPrefs;

public class UiRefresher {

    public static void notifyUser() {
        boolean playSound = UserPrefs.getInstance().isAlarmSound();
        boolean vibrate = UserPrefs.getInstance().isAlarmVibrate();
        final boolean showPopup = UserPrefs.getInstance().isAlarmPopup();

        AudioManager audioMgr = (AudioManager) GlobalApplication.appContext.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioMgr.getRingerMode();

        // Silent mode turns off both sound and vibration, and vibrate mode turns off only sound;
        // for example, sound and vibrate both enabled in vibrate mode give no sound and one 200 ms
        // buzz.
        if(ringerMode == AudioManager.RINGER_MODE_SILENT) {
            playSound = false;
            vibrate = false;
        } else if(ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            playSound = false;
        }

        // The extra ringer check means sound plays only in normal mode, even if some other mode
        // value appears.
        if(playSound && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            MediaPlayer mp = null;
            try {
                Uri uri = UserPrefs.getInstance().getAlarmUri();
                if(uri == null) {
                    // With no stored alarm URI, the system default notification sound is used.
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                mp = new MediaPlayer();
                mp.setDataSource(GlobalApplication.appContext, uri);

                // When the notification stream volume is zero, playback is skipped and the finally
                // block releases the unused player.
                if(audioMgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                    mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    mp.setLooping(false);
                    mp.prepare();
                    // A player that starts is released when the sound ends.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                    // Clearing the reference hands ownership to the completion listener, so the
                    // finally block does not release a player that is still playing.
                    mp = null;
                }
            } catch (Throwable e) {
                if (Logger2.DEBUG) {
                    e.printStackTrace();
                }
            } finally {
                // Reached with a non-null player only after an error or when the volume was zero.
                if (mp != null) mp.release();
            }
        }

        if(vibrate) {
            try {
                final Vibrator vibrator = (Vibrator) GlobalApplication.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(200);
                new Thread() {
                    public void run() {
                        // The thread sleeps for the same 200 ms as the vibration request, then
                        // cancels any vibration still running; errors from cancel are ignored.
                        SystemClock.sleep(200);
                        try {
                            vibrator.cancel();
                        } catch (Throwable e) {
                        }
                    }
                }.start();
            } catch (Throwable e) {
                if (Logger2.DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        if (showPopup) {
            if(GlobalApplication.isScreenOn()) {

                // A Toast needs a looper thread, so building and showing it is posted to the main
                // looper rather than done on the calling thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable(){
                    public void run(){
                        Toast t = new Toast(GlobalApplication.appContext);
                        t.setDuration(Toast.LENGTH_SHORT);

                        View v = View.inflate(GlobalApplication.appContext, R.layout.toast, null);
                        t.setView(v);
                        // The toast sits at the top center, offset 100 pixels down.
                        t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                        t.show();
                    }
                });
            }
            else {
                Intent intent = new Intent(GlobalApplication.appContext, MessagePopupActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing popup activity forward by clearing
                // any activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ONE_SHOT allows this PendingIntent to be sent only once, and it is sent
                // right away to start the popup activity.
                PendingIntent pendingIntent = PendingIntent.getActivity(GlobalApplication.appContext, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT);
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }


        }
    }
}
