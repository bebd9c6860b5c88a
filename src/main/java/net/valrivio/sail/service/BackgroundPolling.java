/*
 * Runs a background poll when a broadcast arrives and the main screen is not running. onReceive
 * hands the work to a new thread, and poll then checks for an existing user, applies a one-hour
 * minimum gap using the stored last-poll time, and picks a full or skip-new poll request.
 */
package net.valrivio.sail.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.valrivio.sail.activity.MainActivity;
import net.valrivio.sail.request.PollRequest;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.config.UserPrefs;

public class BackgroundPolling extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Return early so no poll thread is started while the main screen is running.
		if (MainActivity.isRunning) { // 현재 실행 중
			return;
		}
		
		Thread thread = new Thread() {
				public void run() {
					try {
						poll();
					}
					catch (Exception e) {
						// ignore
					}
				}
			};
			
		thread.start();
	}

	private void poll() {
		Logger2.log("Try Background Polling...");
		
		// Checked again on the worker thread because the screen may have started after onReceive
		// returned.
		if (!UserPrefs.getInstance().getUser().isExist || MainActivity.isRunning) {
			return;
		}
		
		//경과시간제한
		long now = System.currentTimeMillis();
		long last = UserPrefs.getInstance().getLastBackPolling();
		long compare = now - DateUtils.HOUR_IN_MILLIS; //1시간
		
		Logger2.log("Check Background Polling..." +
				"now:" + now + ", last:" + last + ", compare:" + compare);
		
		// Polls at most once per hour, e.g. a last poll 30 minutes ago makes compare earlier than
		// last, so this returns.
		if (compare < last) {
			return;
		}
		
		// Stored before sending, so a failed request still counts toward the one-hour gap.
		UserPrefs.getInstance().setLastBackPolling(now);
		
		//전송
		int hour = GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int total = MessageDatabase.getThreadCount();
		boolean skipNewShip = UserPrefs.getInstance().isSkipNewShip();
		int unread = MessageDatabase.getUnreadThreadCount();
		
		// Uses the skip-new variant if the preference is set, the hour is 0 to 6, there are 100 or
		// more threads, or more than 5 are unread.
		if (skipNewShip || hour < 7 || total >= 100 || unread > 5) {
			//polling withSkipNew
			new PollRequest().withSkipNew().execute(null, null);
		} else {
			//polling
			new PollRequest().execute(null, null);
		}
	}
}
