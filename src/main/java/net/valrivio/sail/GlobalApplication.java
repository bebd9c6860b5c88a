package net.valrivio.sail;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.a.b.a.l;
import com.a.b.n;
import com.e.a.b.a.g;
import com.e.a.b.e_2;
import com.f.a.b;
import com.f.a.i;

import io.a.a.a.c;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import net.valrivio.sail.activity.BaseActivity;
import net.valrivio.sail.activity.MainActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.D;

public class GlobalApplication extends Application {

    public static Context appContext;

    public static n pushClient;

    public static BaseActivity activityCallback;
    public static Handler mainHandler;

    // Event Bus
    public static final b eventBus = new b(i.b);
    public static boolean muted = false;
    private static HashSet<MuteListener> muteListeners = new HashSet<>();

    private static HashSet<Long> ignoredIds;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate on the main thread, so postEvent's fallback posts to the main
        // looper.
        mainHandler = new Handler();
        c.a(this, new com.b.a.a_2());
        appContext = this;
        pushClient = l.a(this);

        // for image loader
        com.e.a.b.c_2 options = new com.e.a.b.c_2.a_2().a(true).b(true).c(true).a();
        e_2 config = new e_2.a_2(this).a(options).a(g.LIFO).a();
        com.e.a.b.d_2.a().a(config);

        ignoredIds = UserPrefs.getInstance().getBlacklist();

        muted = UserPrefs.getInstance().isBlocked();
        long uid = UserPrefs.getInstance().getUserId();

        if (uid != 0) {
            com.b.a.a_2.a(Long.toString(uid));
        }

        // D.init() runs off the main thread, so the rest of onCreate does not wait for it.
        new Thread() {
            @Override
            public void run() {
                D.init();
            }
        }.start();

        // Notification channels exist only on API 26 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Notification channels exist only on API 26+
        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        CharSequence name = getString(R.string.noti_channel_general_name);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        // This id must match the one used in showMessageNotification.
        NotificationChannel channel = new NotificationChannel("NOTI_CHANNEL_GENERAL", name, importance);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        channel.setShowBadge(true);
        // This overrides the constructor's DEFAULT. It takes effect because it happens before the
        // channel is registered.
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        // Register the channel with the system
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here so that secondary dex classes are loadable before onCreate
        // runs.
        MultiDex.install(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The set is persisted before being released. isIgnoredId treats null as an empty set.
        UserPrefs.getInstance().setBlacklist(ignoredIds);
        ignoredIds = null;
    }

    public static void postEvent(final Object event) {
        // Events are always delivered on the main thread: directly when already there, otherwise
        // posted to mainHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            eventBus.c(event);
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                eventBus.c(event);
            }
        });
    }

    public static com.e.a.b.d_2 getImageLoader() {
        return com.e.a.b.d_2.a();
    }

    public static boolean isScreenOn2() {
        // With no context yet, this reports the screen as on.
        if (appContext == null) {
            return true;
        }

        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    public static void setContext(Context context) {
        GlobalApplication.appContext = context;
        UserPrefs.getInstance().setBlacklist(ignoredIds);
    }

    public static void addIgnoredId(long id) {
        if (ignoredIds == null) {
            ignoredIds = new HashSet<Long>();
        }

        ignoredIds.add(id);
    }

    public static boolean isIgnoredId(long id) {
        return (ignoredIds == null) ? false : ignoredIds.contains(id);
    }

    public static File getCacheDirectory() {
        File cacheDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                cacheDir = new File(Environment.getExternalStorageDirectory(),
                        "Android/data/net.valrivio.sail/cache");
                // .nomedia is written only when the directory is first created. On IOException or
                // with no mounted storage, the app's internal cache is used.
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                    new File(cacheDir, ".nomedia").createNewFile();
                }
            } catch (IOException e) {
                cacheDir = appContext.getCacheDir();
            }
        } else {
            cacheDir = appContext.getCacheDir();
        }

        return cacheDir;
    }

    // Mute notification
    public interface MuteListener {
        public void onMuteChanged(boolean muted);
    }

    public static void setMuteUntil(long exteme) {
        // exteme is epoch milliseconds. Any time not in the future unmutes.
        boolean willMute = (exteme > System.currentTimeMillis()) ? true : false;

        // Listeners are notified and prefs are written only on a real change.
        if (willMute == muted) {
            return;
        }

        muted = willMute;
        UserPrefs.getInstance().setBlocked(muted);

        for (MuteListener listener : muteListeners) {
            listener.onMuteChanged(willMute);
        }
    }

    public static void addMuteListener(MuteListener listener) {
        muteListeners.add(listener);
    }

    public static void removeMuteListener(MuteListener listener) {
        muteListeners.remove(listener);
    }

    public static void showMessageNotification(int smallId, int newCount, Bitmap largeIcon) {
        // A count of zero posts nothing.
        if (newCount == 0) {
            return;
        }

        if (!UserPrefs.getInstance().isNotificationEnabled()) {
            return;
        }

        Context context = GlobalApplication.appContext;
        Notification notification = new NotificationCompat.Builder(context, "NOTI_CHANNEL_GENERAL")
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.santorini_blue))
                .setSmallIcon(smallId)
                .setContentTitle(context.getString(R.string.app_full_name))
                .setLargeIcon(largeIcon)
                .setContentText(context.getString(R.string.message_arrived, newCount))
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentInfo("" + newCount)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .build();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each call replace the previous notification.
        nm.notify(0, notification);
    }
}
