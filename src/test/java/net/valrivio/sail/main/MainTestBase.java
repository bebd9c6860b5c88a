package net.valrivio.sail.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.*;

import com.google.firebase.messaging.RemoteMessage;

import net.valrivio.sail.*;
import net.valrivio.sail.activity.*;
import net.valrivio.sail.config.*;
import net.valrivio.sail.data.*;
import net.valrivio.sail.fragment.ThreadListFragment;
import net.valrivio.sail.request.*;
import net.valrivio.sail.server.SailServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;

/**
 * Two accounts on the stand-in server: the app is "me", a man (push token "token-me"), and "her", a
 * woman who sends ships to men. The server's pushes are held until the app is "me" again.
 */
abstract class MainTestBase extends AppTestBase {
    protected User me, her;
    protected long meId, herId;
    /** Pushes the server sent: [token, data]. */
    protected final List<Object[]> pushes = new CopyOnWriteArrayList<>();
    private SailServer.PushSink fcm;

    @Before
    public void accounts() {
        fcm = SailServer.pushSink;
        SailServer.pushSink = (token, data) -> pushes.add(new Object[]{token, data});
        AtomicInteger registered = new AtomicInteger();
        GlobalApplication.requestQueue.addRequestFinishedListener(r -> {
            if (r.getUrl().equals(server.url() + "/register")) registered.incrementAndGet();
        });
        her = registerUser("her@example.com", false);
        herId = prefs().getUserId();
        me = registerUser("me@example.com", true);
        meId = prefs().getUserId();
        new FcmService().onNewToken("token-me"); // its /register (devregid) is the third
        waitFor(() -> registered.get() == 3);
    }

    /** Puts the server's FCM delivery back; lets the database's queued writes land before it closes. */
    @After
    public void settle() throws Exception {
        SailServer.pushSink = fcm;
        MainActivity.isRunning = false;
        Field exe = MessageDatabase.class.getDeclaredField("exe");
        exe.setAccessible(true);
        ((ExecutorService) exe.get(null)).submit(() -> { }).get();
    }

    static String started(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static android.app.AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static MessageThread thread(long id) {
        return MessageDatabase.getMessageThread(id);
    }

    static UserPrefs prefs() {
        return UserPrefs.getInstance();
    }

    static void be(User user, long id) {
        prefs().setUser(user);
        prefs().setUserId(id);
    }

    /** She sends a ship to men; the app is "me" again afterwards. Returns the thread id. */
    protected long herShip(String text) {
        be(her, herId);
        long id = call(new SendRequest(text, new WriteSetting(), null)).optLong("thread_id");
        be(me, meId);
        return id;
    }

    /** Polls as the app does, until these threads are stored. */
    static void poll(long... ids) {
        call(new PollRequest());
        for (long id : ids) waitFor(() -> thread(id) != null);
    }

    /** Hands the n pushes due to the server's FCM delivery (the app's FcmService), each on its own thread. */
    protected List<Object[]> deliverPushes(int n) {
        waitFor(() -> pushes.size() == n);
        List<Object[]> sent = new ArrayList<>(pushes);
        AtomicInteger left = new AtomicInteger(pushes.size());
        for (Object[] push : pushes) {
            new Thread(() -> {
                fcm.push((String) push[0], (Map<String, String>) push[1]);
                left.decrementAndGet();
            }).start();
        }
        pushes.clear();
        waitFor(() -> left.get() == 0);
        return sent;
    }

    /** A push as FCM hands it over, off the main thread. */
    static void push(String... kv) {
        Bundle bundle = new Bundle();
        for (int k = 0; k < kv.length; k += 2) bundle.putString(kv[k], kv[k + 1]);
        AtomicInteger done = new AtomicInteger();
        new Thread(() -> {
            new FcmService().onMessageReceived(new RemoteMessage(bundle));
            done.set(1);
        }).start();
        waitFor(() -> done.get() == 1);
    }

    /** The home screen, once its first load of the thread list is done. */
    static MainActivity openMain() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.findViewById(R.id.marker_progress).getVisibility() == View.GONE);
        return a;
    }

    /** Lets the next list load ask the server again (it does so at most once a minute). */
    static void allowRefresh() throws Exception {
        Field f = ThreadListFragment.class.getDeclaredField("lastRefreshTime");
        f.setAccessible(true);
        f.setLong(null, 0);
    }

    static ListView list(MainActivity a) {
        return a.findViewById(android.R.id.list);
    }

    /** Row i of the thread list (headers not counted), as the list draws it. */
    static View row(MainActivity a, int i) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list(a).getAdapter();
        return adapter.getView(adapter.getHeadersCount() + i, null, list(a));
    }

    static int rows(MainActivity a) {
        return ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter().getCount();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
