/*
 * Covers the ways a ship reaches "me": a push that makes the app poll, a background poll on
 * unlock, pushes for a deleted thread or a myturn, and the poll's dropping of spam words and
 * blocked writers. MainTestBase holds the server's pushes until deliverPushes hands them to the
 * app's FcmService. So each test sends as "her" first and delivers after switching back to "me".
 */
package net.valrivio.sail.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;

import net.valrivio.sail.*;
import net.valrivio.sail.activity.*;
import net.valrivio.sail.config.*;
import net.valrivio.sail.data.*;
import net.valrivio.sail.request.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReceiveTest extends MainTestBase {

    @Test
    public void emptyPushPollsStoresAndAlerts() {
        Application app = RuntimeEnvironment.getApplication();
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Records every MediaPlayer the app creates so that the alert sound's player can be
        // inspected after delivery.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The home screen is open, so the list is also expected to show the new row after
        // delivery.
        MainActivity home = openMain();
        long id = herShip("Hello from the sea");
        assertEquals("token-me", deliverPushes(1).get(0)[0]); // the token FcmService.onNewToken gave /register

        // deliverPushes waits until each push handler returns, so the thread and its unread count
        // are already stored.
        assertEquals(MessageThread.TYPE_TIME_TO_REPLY, thread(id).last_type);
        assertEquals(1, MessageDatabase.getUnreadThreadCount());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // The notification text is message_arrived formatted with the unread count, which is 1
        // here.
        assertEquals(app.getString(R.string.message_arrived, 1), n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(app).getShownToasts().stream().anyMatch(t -> t.getView() != null)); // R.layout.toast
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // the alert sound's player is released
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> i.getIntExtra("BadgeCount", 0) == 1)); // the Kakao launcher badge
        assertTrue(sent.stream().anyMatch(i -> "net.valrivio.sail.HOME_UI".equals(i.getAction())));
        waitFor(() -> rows(home) == 1);

        // With the screen off, the popup opens instead; its OK leads home.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        herShip("Are you asleep?");
        deliverPushes(1);
        // The popup screen is launched from the same intent so that its OK button can be pressed.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(MessagePopupActivity.class.getName(), popup.getComponent().getClassName());
        MessagePopupActivity p = Robolectric.buildActivity(MessagePopupActivity.class, popup).setup().get();
        p.findViewById(R.id.ok).performClick();
        assertEquals(MainActivity.class.getName(), started(p));
    }

    @Test
    public void backgroundPollingFetchesWhileHomeIsClosed() {
        // With isRunning false the app treats the home screen as closed.
        MainActivity.isRunning = false;
        long id = herShip("Found you while away");
        // An unlock broadcast starts the background poll. The test waits for it to end before
        // checking the stored thread and the recorded poll time.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "net.valrivio.sail.HOME_UI".equals(i.getAction()))); // the poll's last step
        assertNotNull(thread(id));
        assertTrue(prefs().getLastBackPolling() > 0);
    }

    @Test
    public void deletedAndMyTurnPushes() {
        long kept = herShip("Stay with me"), gone = herShip("Going away");
        poll(kept, gone);
        be(her, herId);
        call(new DeleteThreadRequest(gone, null));
        be(me, meId);
        deliverPushes(3); // two for her ships, then f=deleted, thread_id=gone
        assertEquals(MessageThread.TYPE_DELETED, thread(gone).last_type);

        // The kept thread is removed only locally. A myturn push with its id under "i" makes the
        // app fetch it again, last message included.
        MessageDatabase.deleteThread(kept, false, false);
        push("f", "myturn", "i", Long.toString(kept));
        waitFor(() -> thread(kept) != null);
        assertEquals("Stay with me", thread(kept).last_message);
    }

    @Test
    public void pollDropsSpamAndBlockedWriters() {
        // A single spam word: any new ship containing "cheap" is dropped during the poll.
        SpamWordPrefs.getInstance().setWords(new ArrayList<>(Collections.singletonList("cheap")));
        long spam = herShip("cheap pearls here"), fine = herShip("hello sailor");
        // Only the clean ship is awaited, since the spam ship is never stored.
        poll(fine);
        assertNull(thread(spam));
        // The spam ship goes back to the server, which sails it on to someone else.
        waitFor(() -> "no thread".equals(call(new GetThreadRequest(spam)).optString("result")));

        // Inside a thread already here, words are not filtered.
        call(new ReplyRequest("Hi there", thread(fine)));
        be(her, herId);
        // Her reply contains the spam word, yet it still arrives in the existing thread.
        call(new ReplyRequest("cheap trick", thread(fine)));
        be(me, meId);
        call(new PollRequest());
        waitFor(() -> "cheap trick".equals(thread(fine).last_message));

        GlobalApplication.addIgnoredId(herId);
        RuntimeEnvironment.getApplication().onLowMemory(); // the blocked ids are kept in the blacklist
        // A new ship from an ignored writer is not stored by the poll.
        long blocked = herShip("Remember me?");
        call(new PollRequest());
        assertNull(thread(blocked));
    }
}
