/*
 * Posts and removes the one chat notification. Both methods fetch the NotificationManager from the
 * application context on first use and keep it in a shared static. Both use one fixed id, so each
 * show replaces the notification already shown rather than adding another, and cancel removes
 * whatever is showing.
 */
package net.valrivio.sail.onechat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.R;

public class ChatNotifier {
	private static NotificationManager nm;
	/**
	 * Serves as both the PendingIntent request code and the notification id, so
	 * FLAG_UPDATE_CURRENT refreshes the same PendingIntent's extras on every show.
	 */
	private static int notificationId = 3434;

	public static void show(String msg, Intent intent) {
		Context context = GlobalApplication.appContext;
		if (nm == null) {
			nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		// CLEAR_TOP with SINGLE_TOP lets a tap reach an open chat room through onNewIntent instead
		// of stacking a second copy.
		PendingIntent pIntent = PendingIntent.getActivity(context, notificationId, intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification n = new NotificationCompat.Builder(context, "NOTI_CHANNEL_GENERAL").setAutoCancel(true)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle("돛단배 실시간 채팅 (beta)")
				.setContentText(msg)
				.setDefaults(Notification.DEFAULT_LIGHTS)
				.setContentIntent(pIntent)
				.build();
		nm.notify(notificationId, n);
	}

	public static void cancel() {
		if (nm == null) {
			nm = (NotificationManager) GlobalApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		nm.cancel(notificationId);
	}
}
