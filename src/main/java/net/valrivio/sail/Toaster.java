package net.valrivio.sail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts and simple dialogs. Every call may come from any thread; the UI work is done on the main
 * thread. Dialogs without a Context are shown on the app's current screen
 * (GlobalApplication.currentActivity); with none, the message is toasted instead.
 */
public class Toaster {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    public static void show(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void show(final String text, final int duration) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GlobalApplication.appContext, text, duration).show();
            }
        });
    }

    public static void showToast(int resId, int duration) {
        show(GlobalApplication.appContext.getString(resId), duration);
    }

    /**
     * A message dialog with one OK button. The listener may be null. With a listener the dialog
     * can only be closed with the button, so the listener always runs.
     */
    public static void showDialog(final String title, final String message,
                                  final DialogInterface.OnClickListener listener) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = GlobalApplication.currentActivity;
                if (activity == null || activity.isFinishing()) {
                    show(message, Toast.LENGTH_LONG);
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(listener == null)
                        .setPositiveButton(android.R.string.ok, listener)
                        .show();
            }
        });
    }

    /**
     * A two-button dialog. Either listener may be null, which just closes the dialog.
     */
    public static void showDialog(final Context context, final String title, final String message,
                                  final String positiveText, final DialogInterface.OnClickListener positiveListener,
                                  final String negativeText, final DialogInterface.OnClickListener negativeListener) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positiveText, positiveListener)
                        .setNegativeButton(negativeText, negativeListener)
                        .show();
            }
        });
    }
}
