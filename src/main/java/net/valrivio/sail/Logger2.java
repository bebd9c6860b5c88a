package net.valrivio.sail;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's logger. log() writes only in debuggable builds. Errors and exceptions always go to
 * logcat and are also kept in a small in-memory history, which FileUploader.uploadLog() sends.
 * The version fields are read once from the installed package.
 */
public class Logger2 {
    private static final String TAG = "Sail";
    private static final int HISTORY_LIMIT = 64 * 1024;
    private static final StringBuilder history = new StringBuilder();

    public static boolean DEBUG = false;
    public static int versionCode = 0;
    public static String version = "0";

    static {
        // appContext is set at the start of GlobalApplication.onCreate, before anything logs.
        Context context = GlobalApplication.appContext;
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = info.versionCode;
                version = info.versionName;
                DEBUG = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } catch (Exception e) {
                Log.e(TAG, "no package info", e);
            }
        }
    }

    public static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, "" + msg);
        }
    }

    public static void log(String msg, Throwable t) {
        if (DEBUG) {
            Log.d(TAG, "" + msg, t);
        }
    }

    public static void logError(String msg) {
        Log.e(TAG, "" + msg);
        remember(msg);
    }

    public static void logError(Throwable t) {
        Log.e(TAG, "" + t);
        remember("" + t);
    }

    /**
     * Like logError, but the whole stack trace is logged and kept.
     */
    public static void logException(Throwable t) {
        Log.e(TAG, "exception", t);
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        remember(trace.toString());
    }

    private static void remember(String line) {
        synchronized (history) {
            history.append(System.currentTimeMillis()).append(' ').append(line).append('\n');
            // The oldest lines are dropped first.
            if (history.length() > HISTORY_LIMIT) {
                history.delete(0, history.length() - HISTORY_LIMIT);
            }
        }
    }

    /**
     * Returns the kept lines and empties the history.
     */
    public static String takeHistory() {
        synchronized (history) {
            String text = history.toString();
            history.setLength(0);
            return text;
        }
    }
}
