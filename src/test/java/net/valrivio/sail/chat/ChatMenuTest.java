/*
 * Drives the chat room's options menu and its message long-press menu through Robolectric. Each
 * test builds threads with the ChatTestBase helpers and opens the room. It then clicks a menu item
 * and walks the AlertDialog chain that follows with menu, click, type and nextDialog. Results are
 * checked in toasts, the local message database and what the test server returns to later
 * requests. Static state is changed in place: Logger2.DEBUG is reset in a finally block, and
 * setLocale rewrites the stored user.
 */
package net.valrivio.sail.chat;

import static android.app.AlertDialog.*;
import static net.valrivio.sail.data.MessageDatabase.*;
import static net.valrivio.sail.data.MessageThread.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import net.valrivio.sail.*;
import net.valrivio.sail.activity.*;
import net.valrivio.sail.config.*;
import net.valrivio.sail.data.*;
import net.valrivio.sail.request.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class ChatMenuTest extends ChatTestBase {

    @Test
    public void exportMailsTheChatAsTextOrAsJsonWhenDebugging() throws Exception {
        long id = receivedThread("hello").thread_id;
        ChatRoomActivity room = openRoom(id);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Plain export is one line per message: a bracketed time, the sender label and the text,
        // as in "[...] B: hello".
        assertTrue(exported(room).matches("\\[.*\\] B: hello\n"));
        // With Logger2.DEBUG on, the same menu item is expected to export JSON holding the thread
        // and its message list; the finally turns the static flag off again so other tests see it
        // off.
        Logger2.DEBUG = true;
        try {
            JSONObject json = new JSONObject(exported(room));
            assertEquals(id, json.getJSONObject("thread").getLong("thread_id"));
            assertEquals("hello", json.getJSONArray("list").getJSONObject(0).getString("message"));
        } finally {
            Logger2.DEBUG = false;
        }
    }

    /**
     * Clicks Export and waits until the room starts an activity. It then takes the send intent
     * wrapped in that activity's EXTRA_INTENT and reads the file behind its EXTRA_STREAM Uri as
     * UTF-8.
     */
    private static String exported(ChatRoomActivity room) throws Exception {
        shadowOf(room).clickMenuItem(R.string.export);
        waitFor(() -> shadowOf(room).peekNextStartedActivity() != null);
        Intent send = shadowOf(room).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return new String(Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()), "UTF-8");
    }

    @Test
    public void removeOldLogKeepsTheTenNewestAndRedraws() {
        MessageThread thread = receivedThread("m0");
        // Adds m1 to m11 after m0, each one time unit later so their order is fixed, with sender
        // ids alternating between the partner's to_id (even i) and -1 (odd i): twelve messages in
        // all.
        for (int i = 1; i < 12; i++) {
            addMessage(thread.thread_id, i % 2 == 0 ? thread.to_id : -1, "m" + i, thread.last_time + i);
        }
        ChatRoomActivity room = openRoom(thread.thread_id);
        menu(room, R.string.remove_log);
        click(BUTTON_POSITIVE);
        ListView list = room.findViewById(android.R.id.list);
        // Eleven adapter rows are the header row plus ten kept messages: twelve minus the two
        // oldest, m0 and m1, which leaves m2 as the first message row.
        waitFor(() -> list.getAdapter().getCount() == 11);
        assertEquals("m2", rowText(room, 0));
        assertEquals("Messages cleared.", toast());
    }

    @Test
    public void deleteOrPassAFirstMessage() {
        List<MessageThread> threads = receivedThreads("one", "two");
        // The user registered last, b, is the one whose rooms are opened; c exists on the server,
        // and the final poll as c shows where a passed thread goes.
        registerUser("c@example.com", false);
        registerUser("b@example.com", false);
        ChatRoomActivity room = openRoom(threads.get(0).thread_id);
        menu(room, R.string.delete);
        assertEquals("This is your first message. Deleting it cannot be undone. Delete it?", dialogText());
        // The positive button deletes: the func=delete request must be answered before the room,
        // the local thread and the server's list (two threads down to one) are checked.
        awaitRequest("func=delete", () -> click(BUTTON_POSITIVE));
        assertTrue(room.isFinishing());
        assertNull(getMessageThread(threads.get(0).thread_id));
        assertEquals(1, serverThreads().length());

        menu(openRoom(threads.get(1).thread_id), R.string.delete);
        // The neutral button passes the thread on instead of deleting it, sending pass=true; the
        // local list is then empty.
        awaitRequest("pass=true", () -> click(BUTTON_NEUTRAL));
        assertEquals("Passed on to another stranger.", toast());
        assertEquals(0, getThreadList().size());
        // Polling as c returns the passed thread's text "two", so the pass moved it to another
        // user.
        registerUser("c@example.com", false);
        assertTrue(call((ok, err) -> new PollRequest().execute(ok, err)).toString().contains("\"two\""));
    }

    @Test
    public void deleteIsRefusedOrGuardedByThreadState() {
        MessageThread thread = receivedThread("hello");
        long id = thread.thread_id;
        setProtectedThread(id, true);
        ChatRoomActivity room = openRoom(id);
        menu(room, R.string.delete);
        assertEquals("This chat is protected and cannot be deleted.", dialogText());
        setProtectedThread(id, false);
        markThreadAs(id, TYPE_WAIT_REPLY);
        menu(room, R.string.delete);
        assertEquals("It is too early to delete this chat.", dialogText());

        call((ok, err) -> new ReplyRequest("m0", thread).execute(ok, err));
        for (int i = 1; i <= 5; i++) {
            addMessage(id, -1, "m" + i, thread.last_time + i);
        }
        markThreadAs(id, TYPE_FAIL_TO_REPLY);
        menu(room, R.string.delete);
        // The leading x makes the typed text differ from the four-digit code the dialog shows, so
        // the thread must survive.
        type("x" + passcode());
        click(BUTTON_POSITIVE);
        assertEquals("The number you typed is wrong.", toast());
        assertNotNull(getMessageThread(id));

        // With the user's locale set to ko, the right code leads to a second dialog asking for a
        // reason; polling as the partner a later shows that reason, "too rude".
        setLocale("ko");
        menu(room, R.string.delete);
        type(passcode());
        nextDialog(() -> click(BUTTON_POSITIVE));
        type("too rude");
        awaitRequest("func=delete", () -> click(BUTTON_POSITIVE));
        assertNull(getMessageThread(id));
        registerUser("a@example.com", true);
        assertTrue(call((ok, err) -> new PollRequest().execute(ok, err)).toString().contains("too rude"));
    }

    @Test
    public void reportAsksForASpamWordAndAReasonThenReportsAndDeletes() throws Exception {
        long id = receivedThread("cheap pills").thread_id;
        ChatRoomActivity room = openRoom(id);
        menu(room, R.string.report);
        assertEquals("Report this chat to the jury?", dialogText());
        // The dialog chain is: confirm, type a spam word (saved to SpamWordPrefs on confirming),
        // choose a reason item, then confirm to send /report.
        nextDialog(() -> click(BUTTON_POSITIVE));
        type("pills");
        nextDialog(() -> click(BUTTON_POSITIVE));
        assertTrue(SpamWordPrefs.getInstance().getWords().contains("pills"));
        shadowOf(dialog()).clickOnItem(0);
        awaitRequest("/report", () -> click(BUTTON_POSITIVE));
        assertEquals("Your report was sent.", toast());
        assertTrue(room.isFinishing());
        assertNull(getMessageThread(id));
        // The server's reporting_list must hold the report, with type 3 after reason item 0 was
        // chosen.
        JSONObject report = call((ok, err) -> new FuncRequest("reporting_list").execute(ok, err)).getJSONArray("list").getJSONObject(0);
        assertEquals(3, report.getInt("type"));
    }

    @Test
    public void reportIsRefusedToPiratesAndForProtectedOrOwnThreadsAndKoreansGetTheReportScreen() {
        long id = receivedThread("hello").thread_id;
        // Thread 3001 exists only locally, built from a single message with sender -1; reporting
        // it is refused.
        addMessage(3001, -1, "my ship", 1);
        menu(openRoom(3001), R.string.report);
        assertEquals("You cannot report this message.", dialogText());

        setProtectedThread(id, true);
        ChatRoomActivity room = openRoom(id);
        menu(room, R.string.report);
        assertEquals("A protected chat cannot be reported.", dialogText());
        // The block lasts one day (86400000 ms); the poll after it is expected to bring the block
        // to the app, after which the report dialog calls the user a pirate.
        server.block("b@example.com", System.currentTimeMillis() + 86400000L);
        call((ok, err) -> new PollRequest().execute(ok, err));
        menu(room, R.string.report);
        assertEquals("Pirates cannot report.", dialogText());

        // Mute-until is reset to 0 so that the earlier block no longer refuses the final report.
        GlobalApplication.setMuteUntil(0);
        setProtectedThread(id, false);
        setLocale("ko");
        // Under the ko locale, Report starts ReportActivity instead of showing a dialog, so the
        // item is clicked directly; menu() would wait for a dialog that never comes.
        shadowOf(room).clickMenuItem(R.string.report);
        Intent report = shadowOf(room).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // A RESULT_OK from the report screen finishes the room.
        shadowOf(room).receiveResult(report, Activity.RESULT_OK, null);
        assertTrue(room.isFinishing());
    }

    @Test
    public void messageMenuCopiesAndTranslates() {
        long id = receivedThread("hello").thread_id;
        setLocale("de");
        ChatRoomActivity room = openRoom(id);
        ListView list = room.findViewById(android.R.id.list);
        // Position 1 is the first message row, because adapter position 0 is the header.
        nextDialog(() -> list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
        assertArrayEquals(new String[]{"Copy", "Translate"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("hello", ((ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        nextDialog(() -> list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
        shadowOf(dialog()).clickOnItem(1);
        // A translated row shows the original, a blank line, then the translation; "[de] hello" is
        // the translation expected for the user's locale de, and it is also stored on the message.
        waitFor(() -> rowText(room, 0).equals("hello\n\n[de] hello"));
        assertEquals("[de] hello", getLastMessage(id).translated);
    }

    /**
     * Reads, edits and stores the current User back through setUser, so the new locale is saved in
     * UserPrefs.
     */
    private static void setLocale(String locale) {
        User user = UserPrefs.getInstance().getUser();
        user.locale = locale;
        UserPrefs.getInstance().setUser(user);
    }
}
