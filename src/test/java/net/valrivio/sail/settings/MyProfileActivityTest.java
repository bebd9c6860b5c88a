/*
 * Tests the profile screen, a ListView whose rows show account data loaded from the server and
 * whose dialogs push changes back to it. The first test prepares pearls, a block and a juror
 * appointment and checks each row. The second checks the shorter non-Korean row set and the
 * loading-failed text.
 */
package net.valrivio.sail.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import net.valrivio.sail.*;
import net.valrivio.sail.activity.*;
import net.valrivio.sail.request.FuncRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MyProfileActivityTest extends SettingsTestBase {

    /**
     * Looks the list up on each call, so the helper works for every controller a test builds.
     */
    private static ListView list(ActivityController<MyProfileActivity> c) {
        return (ListView) c.get().findViewById(android.R.id.list);
    }

    @Test
    public void rowsShowMyInfoAndChangesReachTheServer() throws Exception {
        korean(registerUser("me@example.com", true));
        // One day from now (86,400,000 ms), used as the end of both the block and the appointment.
        long until = System.currentTimeMillis() + 86400000L;
        buyPearls("pearl_11");
        server.block("me@example.com", until);
        server.appoint("me@example.com", until);

        ActivityController<MyProfileActivity> c = Robolectric.buildActivity(MyProfileActivity.class).setup();
        ListView list = list(c);
        // The pearl count in row 3 arrives from the server asynchronously, so the other rows are
        // checked only after it shows 11.
        waitFor(() -> cell(list, 3, R.id.text).equals("11개"));
        assertEquals("me@example.com", title(list, 0));
        assertEquals(c.get().getString(R.string.man), cell(list, 1, R.id.text));
        assertEquals("1990년", cell(list, 2, R.id.text));
        assertEquals("미설정", cell(list, 4, R.id.text));
        assertEquals("대화 선호", cell(list, 5, R.id.text));
        assertEquals(c.get().getString(R.string.pirate), title(list, 6));
        assertEquals("심사위원", title(list, 7));
        // An active block also sets the global muted flag.
        assertTrue(GlobalApplication.muted);

        clickRow(list, c.get().getString(R.string.pearl));
        assertEquals(PearlGStoreActivity.class.getName(), started(c.get()));

        clickRow(list, "성향");
        // Item 1 of the preference dialog updates row 5 at once and sets likeMeeting on the server
        // asynchronously.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("만남 선호", cell(list, 5, R.id.text));
        waitFor(() -> (Boolean) serverUser("likeMeeting"));

        clickRow(list, "지역");
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("서울", cell(list, 4, R.id.text));
        // The area change is only awaited on the server after the screen is paused.
        c.pause();
        waitFor(() -> "서울".equals(serverUser("area")));
    }

    @Test
    public void otherUsersGetNoAreaRowAndFailuresShowLoadingFailed() throws Exception {
        registerUser("en@example.com", false);
        // After quitting on the server, the pearl row cannot load, and this user's list has only
        // four rows.
        call(new FuncRequest("quit"));
        ActivityController<MyProfileActivity> c = Robolectric.buildActivity(MyProfileActivity.class).setup();
        String failed = c.get().getString(R.string.loading_failed);
        waitFor(() -> cell(list(c), 3, R.id.text).equals(failed));
        assertEquals(4, list(c).getAdapter().getCount());
        assertEquals(c.get().getString(R.string.woman), cell(list(c), 1, R.id.text));

        serverGone();
        ActivityController<MyProfileActivity> offline = Robolectric.buildActivity(MyProfileActivity.class).setup();
        // An unreachable server also ends in the loading-failed text.
        waitFor(() -> cell(list(offline), 3, R.id.text).equals(failed));
    }
}
