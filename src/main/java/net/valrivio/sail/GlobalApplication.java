/*
 * Holds process-wide state in statics: the app context, the Volley queue, a main-thread Handler,
 * an Otto bus confined to the main thread, the mute flag with its listeners, and a lazily reloaded
 * set of ignored ids. onCreate sets these up, starts MessageDatabase.init on a background thread
 * and registers the notification channel on API 26 and later. postEvent lets any thread publish to
 * the bus by hopping to the main thread. showMessageNotification posts one shared notification
 * under id 0 on that channel, and clearUserNotification cancels it.
 */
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

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import net.valrivio.sail.activity.BaseActivity;
import net.valrivio.sail.activity.MainActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.MessageDatabase;

public class GlobalApplication extends Application {

    /**
     * Assigned in onCreate and replaceable through setContext.
     */
    public static Context appContext;

    public static RequestQueue requestQueue;

    public static BaseActivity currentActivity;
    /**
     * Created in onCreate on the main thread, so it runs posted work there; postEvent depends on
     * this.
     */
    public static Handler mainHandler;

    // Event Bus
    public static final Bus eventBus = new Bus(ThreadEnforcer.MAIN);
    /**
     * Mirrored to UserPrefs.setBlocked each time setMuteUntil changes it.
     */
    public static boolean muted = false;
    /**
     * Adding the same listener twice keeps one entry; a listener keeps receiving calls until it is
     * removed.
     */
    private static HashSet<MuteListener> muteListeners = new HashSet<>();

    /**
     * May be null, either when the stored blacklist gives none or after onLowMemory, so readers go
     * through getIgnoredIds.
     */
    private static HashSet<Long> ignoredIds;

    @Override
    public void onCreate() {
        super.onCreate();

        // The no-argument constructor binds to the current thread's Looper, which is the main
        // thread here.
        mainHandler = new Handler();
        Fabric.with(this, new com.crashlytics.android.Crashlytics());
        appContext = this;
        requestQueue = Volley.newRequestQueue(this);

        // for image loader
        com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
        // LIFO processing loads the most recently requested images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).tasksProcessingOrder(QueueProcessingType.LIFO).build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);

        ignoredIds = UserPrefs.getInstance().getBlacklist();

        // The stored flag is taken as is; no mute end time is checked here.
        muted = UserPrefs.getInstance().isBlocked();
        long uid = UserPrefs.getInstance().getUserId();

        // A uid of 0 means there is no user id to attach to crash reports.
        if (uid != 0) {
            com.crashlytics.android.Crashlytics.setUserIdentifier(Long.toString(uid));
        }

        // MessageDatabase.init() runs off the main thread, so the rest of onCreate does not wait for it.
        new Thread() {
            @Override
            public void run() {
                MessageDatabase.init();
            }
        }.start();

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

        // The channel id must match the one used by showMessageNotification's builder.
        NotificationChannel channel = new NotificationChannel("NOTI_CHANNEL_GENERAL", name, importance);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        channel.setShowBadge(true);
        // This replaces the IMPORTANCE_DEFAULT given to the constructor before registration, so
        // the channel is created with high importance.
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        // Register the channel with the system
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, ahead of onCreate, so classes from secondary dex files
        // can load during onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The set is persisted before being released; getIgnoredIds() reads it back on next use.
        UserPrefs.getInstance().setBlacklist(ignoredIds);
        ignoredIds = null;
    }

    public static void postEvent(final Object event) {
        // The bus enforces the main thread, so an event posted on the main thread is delivered
        // directly and at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            eventBus.post(event);
            return;
        }

        // From any other thread the event is queued on mainHandler and delivered later, not before
        // this method returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                eventBus.post(event);
            }
        });
    }

    public static com.nostra13.universalimageloader.core.ImageLoader getImageLoader() {
        return com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    public static boolean isScreenOn() {
        // Before onCreate has set the context, the screen is reported as on.
        if (appContext == null) {
            return true;
        }

        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    public static void setContext(Context context) {
        GlobalApplication.appContext = context;
        // getIgnoredIds reloads the set if it was released, and the result is written back to
        // preferences.
        UserPrefs.getInstance().setBlacklist(getIgnoredIds());
    }

    public static void addIgnoredId(long id) {
        // A new set is made only when reloading from preferences also gives null; additions are
        // kept in memory until onLowMemory or setContext saves them.
        if (getIgnoredIds() == null) {
            ignoredIds = new HashSet<Long>();
        }

        ignoredIds.add(id);
    }

    public static boolean isIgnoredId(long id) {
        // When there is no set, no id counts as ignored.
        return (getIgnoredIds() == null) ? false : ignoredIds.contains(id);
    }

    /** The blocked ids, read back from the stored blacklist after onLowMemory released them; null when none. */
    private static HashSet<Long> getIgnoredIds() {
        if (ignoredIds == null) {
            ignoredIds = UserPrefs.getInstance().getBlacklist();
        }
        return ignoredIds;
    }

    public static File getCacheDirectory() {
        File cacheDir;
        // If external storage is mounted, an app-specific path on it is used and a .nomedia file
        // is added only when the directory is first created; an IOException falls back to the
        // internal cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                cacheDir = new File(Environment.getExternalStorageDirectory(),
                        "Android/data/net.valrivio.sail/cache");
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
        /**
         * Called synchronously from setMuteUntil, on that caller's thread.
         */
        public void onMuteChanged(boolean muted);
    }

    public static void setMuteUntil(long untilMillis) {
        // untilMillis is epoch milliseconds. Any time not in the future unmutes.
        boolean willMute = untilMillis > System.currentTimeMillis();

        // Only real transitions reach the listeners: for example, now + 60000 while unmuted mutes,
        // a repeat changes nothing, and 0 then unmutes.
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
        // A zero count posts nothing.
        if (newCount == 0) {
            return;
        }

        // The user's alarm preference can switch these notifications off entirely.
        if (!UserPrefs.getInstance().isAlarmNoti()) {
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
        // The fixed id 0 replaces any earlier notification, so only the latest count is shown.
        nm.notify(0, notification);
    }

    public static void clearUserNotification(long userId) {
        // Message notifications are not kept per user: the one shared notification (id 0) goes.
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(0);
    }
}
