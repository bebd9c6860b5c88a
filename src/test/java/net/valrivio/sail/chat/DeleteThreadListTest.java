/*
 * Checks the bulk delete screen, which lists deletable threads, deletes the checked ones, or
 * deletes all of them after a passcode. A protected thread is never listed or deleted. Each delete
 * is confirmed against both the local thread list and the server's list through serverThreads.
 * Each open() builds a fresh activity through the full lifecycle.
 */
package net.valrivio.sail.chat;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static net.valrivio.sail.data.MessageDatabase.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import net.valrivio.sail.DeleteThreadListActivity;
import net.valrivio.sail.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DeleteThreadListTest extends ChatTestBase {

    @Test
    public void deletesCheckedThreadsOrAllBehindThePasscodeButNotProtectedOnes() throws Exception {
        long kept = receivedThreads("one", "two", "three").get(0).thread_id;
        setProtectedThread(kept, true);
        DeleteThreadListActivity activity = open();
        ListView list = activity.findViewById(android.R.id.list);
        // Three threads but two rows: the protected one is not offered.
        assertEquals(2, list.getAdapter().getCount());
        long checked = list.getAdapter().getItemId(0);
        list.performItemClick(null, 0, checked);
        nextDialog(activity.findViewById(R.id.ok)::performClick);
        // Deleting the one checked thread leaves two locally (the protected one and one other) and
        // two on the server.
        awaitRequest("func=delete", () -> click(BUTTON_POSITIVE));
        waitFor(activity::isFinishing);
        assertNull(getMessageThread(checked));
        assertEquals(2, getThreadList().size());
        assertEquals(2, serverThreads().length());

        DeleteThreadListActivity all = open();
        // Options item 0 is the delete-all entry, which asks for the passcode shown in its dialog.
        menu(all, 0);
        // 12345 has five digits, so it can never match the four-digit code, and nothing is
        // deleted.
        type("12345");
        click(BUTTON_POSITIVE);
        assertEquals("The number you typed is wrong.", toast());
        assertEquals(2, getThreadList().size());
        menu(all, 0);
        type(passcode());
        awaitRequest("func=delete", () -> click(BUTTON_POSITIVE));
        assertTrue(all.isFinishing());
        assertEquals(1, getThreadList().size());
        assertEquals(kept, getThreadList().get(0).thread_id);
        assertEquals(1, serverThreads().length());

        // With only the protected thread left, the screen finishes at once and toasts "No
        // Messages".
        assertTrue(open().isFinishing());
        assertEquals("No Messages", toast());
    }

    private static DeleteThreadListActivity open() {
        return Robolectric.buildActivity(DeleteThreadListActivity.class).setup().get();
    }
}
