package net.valrivio.sail.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.SystemClock;
import android.widget.*;

import com.android.volley.RequestQueue;

import net.valrivio.sail.*;
import net.valrivio.sail.activity.ChatRoomActivity;
import net.valrivio.sail.data.*;
import net.valrivio.sail.request.*;

import org.json.*;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.atomic.*;
import java.util.regex.*;

/** Chat rooms on threads made the app's way (receivedThreads): their rows, dialogs and requests. */
abstract class ChatTestBase extends AppTestBase {

    /** Sets the clock DateUtils reads (near 1970) to real time. */
    @Before
    public void realClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Runs the action and waits until the app's request whose url?body has this part is answered. */
    static void awaitRequest(String part, Runnable action) {
        AtomicBoolean done = new AtomicBoolean();
        RequestQueue.RequestFinishedListener<Object> listener = r -> {
            try {
                done.compareAndSet(false, (r.getUrl() + "?" + new String(r.getBody(), "UTF-8")).contains(part));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        GlobalApplication.requestQueue.addRequestFinishedListener(listener);
        action.run();
        waitFor(done::get);
        GlobalApplication.requestQueue.removeRequestFinishedListener(listener);
    }

    /** The current user's threads on the server. */
    static JSONArray serverThreads() {
        return call((ok, err) -> new FuncRequest("restore_thread").execute(ok, err)).optJSONArray("thread_list");
    }

    static ChatRoomActivity openRoom(long threadId) {
        ChatRoomActivity room = Robolectric.buildActivity(ChatRoomActivity.class, ChatRoomActivity.newIntent(threadId)).setup().get();
        ListView list = room.findViewById(android.R.id.list);
        waitFor(() -> room.isFinishing() || list.getAdapter().getCount() > 1);
        return room;
    }

    /** Text of message row i (0 = oldest) as drawn. */
    static String rowText(ChatRoomActivity room, int i) {
        ListView list = room.findViewById(android.R.id.list);
        return ((TextView) list.getAdapter().getView(i + 1, null, list).findViewById(R.id.main_text)).getText().toString();
    }

    static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String dialogText() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Types into the latest dialog's input. */
    static void type(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
    }

    /** The passcode the latest dialog asks for. */
    static String passcode() {
        Matcher m = Pattern.compile("Type (\\d{4}) to confirm").matcher(dialogText());
        return m.find() ? m.group(1) : null;
    }

    /** Clicks a button of the latest dialog (delivered through the main looper). */
    static void click(int which) {
        dialog().getButton(which).performClick();
        waitFor(() -> true);
    }

    /** Runs the action and waits for the next dialog it brings up, progress aside. */
    static void nextDialog(Runnable action) {
        AlertDialog before = dialog();
        action.run();
        waitFor(() -> dialog() != before && !(dialog() instanceof ProgressDialog));
    }

    static void menu(Activity activity, int item) {
        nextDialog(() -> shadowOf(activity).clickMenuItem(item));
    }

    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
