package net.valrivio.sail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.config.UserPrefs;

/**
 * Holds the notice that ConfigRequest received (an update message with its market link, or the
 * server's notice with an optional link) and shows it as a dialog. OK opens the link when there
 * is one.
 */
public class NoticeDialog {
    private static String notice;
    private static String noticeUrl;

    public static synchronized void setNotice(String message, String url) {
        notice = message;
        noticeUrl = url;
    }

    /**
     * Shows the pending notice, if any, and remembers it as UserPrefs.lastNotice.
     */
    public static void show(final Activity activity) {
        final String message;
        final String url;
        synchronized (NoticeDialog.class) {
            message = notice;
            url = noticeUrl;
        }
        if (TextUtils.isEmpty(message) || activity.isFinishing()) {
            return;
        }
        UserPrefs.lastNotice = message;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.notification)
                .setMessage(message);
        if (TextUtils.isEmpty(url)) {
            builder.setPositiveButton(android.R.string.ok, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Logger2.logError(e);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * Like show, but skips a notice that was already shown in this run (for example on the Facebook
     * screen just before the registration form).
     */
    public static void showIfNew(Activity activity) {
        synchronized (NoticeDialog.class) {
            if (notice == null || notice.equals(UserPrefs.lastNotice)) {
                return;
            }
        }
        show(activity);
    }
}
