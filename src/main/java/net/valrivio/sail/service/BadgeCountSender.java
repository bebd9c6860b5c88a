/*
 * Sends the count of unread message threads as a launcher badge broadcast, either through the
 * static helper or whenever this receiver gets a broadcast.
 */
package net.valrivio.sail.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.valrivio.sail.SplashActivity;
import net.valrivio.sail.data.MessageDatabase;

public class BadgeCountSender extends BroadcastReceiver {
    /**
     * The broadcast names this package and the splash activity's canonical class name, so the
     * badge attaches to that entry point.
     */
    public static void sendBadgeCount(Context context, int count) {
        Intent intent = new Intent("com.kakao.home.action.KAKAO_HOME_BADGE");
        intent.putExtra("PackageName", "net.valrivio.sail");
        intent.putExtra("ClassName", SplashActivity.class.getCanonicalName());
        intent.putExtra("BadgeCount", count);
        context.sendBroadcast(intent);
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// The badge counts unread threads, not unread messages.
		int count = MessageDatabase.getUnreadThreadCount();
		sendBadgeCount(context, count);
	}
}
