/*
 * Checks the chat room's paid actions and how their pearl costs add up. Each action first shows a
 * dialog with the balance and the price. When pearls are short, the positive button opens the
 * pearl store instead. After buying, each test follows the dialogs, types any text, and checks the
 * result and the remaining pearls. Worked totals: 11 bought, resend 2 leaves 9, send as new 3
 * leaves 6; in the second test, one last-access check leaves 10.
 */
package net.valrivio.sail.chat;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static net.valrivio.sail.data.MessageDatabase.*;
import static net.valrivio.sail.data.MessageThread.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;
import android.widget.*;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.*;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.*;
import net.valrivio.sail.request.ReadThreadRequest;

import org.junit.Test;

public class PaidActionsTest extends ChatTestBase {

    @Test
    public void sendAgainAndSendNewArePaidInPearls() throws Exception {
        MessageThread thread = receivedThread("hello");
        long id = thread.thread_id;
        // Only a waiting thread shows the resend button used here.
        markThreadAs(id, TYPE_WAIT_REPLY);
        ChatRoomActivity room = openRoom(id);
        Button resend = room.findViewById(R.id.resend_btn);
        nextDialog(resend::performClick);
        assertTrue(dialogText().startsWith("You have 0 pearls; this needs 2."));
        click(BUTTON_POSITIVE);
        assertEquals(PearlGStoreActivity.class.getName(), started(room));

        buyPearls("pearl_11");
        nextDialog(resend::performClick);
        // After paying, a second dialog takes the text to send.
        nextDialog(() -> click(BUTTON_POSITIVE));
        type("one more");
        click(BUTTON_POSITIVE);
        assertTrue(room.isFinishing());
        waitFor(() -> "one more".equals(getLastMessage(id).message));
        // 11 pearls minus the resend's price of 2 leaves 9.
        assertEquals(9, pearls());

        markThreadAs(id, TYPE_DELETED);
        ChatRoomActivity deleted = openRoom(id);
        resend = deleted.findViewById(R.id.resend_btn);
        // On a deleted thread the same button reads "Send as new", and the cafe button starts an
        // intent carrying the partner's to_id.
        assertEquals("Send as new", resend.getText().toString());
        deleted.findViewById(R.id.cafe_btn).performClick();
        Intent cafe = shadowOf(deleted).getNextStartedActivity();
        assertEquals("com.example.cafe://write_find_people", cafe.getDataString());
        assertEquals(thread.to_id, cafe.getLongExtra("to_id", 0));

        nextDialog(resend::performClick);
        assertTrue(dialogText().startsWith("You have 9 pearls; this needs 3."));
        nextDialog(() -> click(BUTTON_POSITIVE));
        type("new ship");
        click(BUTTON_POSITIVE);
        // Sending as new makes a second thread, listed first; its 3 pearls bring 9 down to 6.
        waitFor(() -> getThreadList().size() == 2);
        assertEquals("new ship", getThreadList().get(0).last_message);
        assertEquals(6, pearls());
    }

    @Test
    public void waitingRoomShowsTheReadStatusAndChecksTheLastAccessOnceADay() throws Exception {
        long id = receivedThread("hello").thread_id;
        registerUser("a@example.com", true);
        // The partner a reads the thread, so the room later shows it as read by the partner.
        call((ok, err) -> new ReadThreadRequest(id).execute(ok, err));
        registerUser("b@example.com", false);
        markThreadAs(id, TYPE_WAIT_REPLY);
        buyPearls("pearl_11");
        ChatRoomActivity room = openRoom(id);
        TextView status = room.findViewById(R.id.read_status);
        waitFor(() -> status.getText().toString().startsWith("Waiting for a reply | Read by partner "));
        // While waiting for a reply, the input area is hidden and the ad frame holds one child.
        assertEquals(View.GONE, room.findViewById(R.id.input_window).getVisibility());
        assertEquals(1, ((ViewGroup) room.findViewById(R.id.ad_frame)).getChildCount());

        nextDialog(room.findViewById(R.id.check_time_btn)::performClick);
        // A last-access check costs 1 pearl out of the 11 bought.
        assertTrue(dialogText().startsWith("You have 11 pearls; this needs 1."));
        nextDialog(() -> click(BUTTON_POSITIVE));
        assertTrue(dialogText().startsWith("Your partner was last seen"));
        assertTrue(UserPrefs.getInstance().getLastRequestTime(id) > 0);

        nextDialog(room.findViewById(R.id.check_time_btn)::performClick);
        // A second check on the same day is refused before any charge, so the balance stays at 11
        // minus 1, that is 10.
        assertEquals("You already checked today.", dialogText());
        assertEquals(10, pearls());
    }
}
