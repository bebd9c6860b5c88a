/*
 * Opens the report screen for a thread that B received, started the way the chat room starts it,
 * and works through its reason list and the toolbar done item. Each reason is a radio row whose
 * tag holds the type code that is sent. Choosing a row and confirming its dialog sends the report,
 * deletes the local thread and finishes with RESULT_OK. The tests also cover the shorter list once
 * meeting is liked, the one-choice rule, and refusals for an unknown thread or one already
 * deleted.
 */
package net.valrivio.sail.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.ReportActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.request.FuncRequest;
import net.valrivio.sail.request.LikeMeetingRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReportThreadTest extends ReportTestBase {

    /** Started as the chat room starts it. */
    private ReportActivity open(long thread) {
        // createIntent carries the thread id the screen looks up.
        return Robolectric.buildActivity(ReportActivity.class, ReportActivity.createIntent(thread)).setup().get();
    }

    private static List<Integer> reasonIds(ReportActivity activity) {
        LinearLayout container = activity.findViewById(R.id.linear_layout);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            RadioButton button = container.getChildAt(i).findViewById(R.id.button);
            // Children without a button are not reasons and are skipped.
            if (button != null) ids.add((Integer) button.getTag());
        }
        return ids;
    }

    private static RadioButton row(ReportActivity activity, int index) {
        LinearLayout container = activity.findViewById(R.id.linear_layout);
        // A tap on the row toggles its button, and the button is returned so its state can be
        // checked.
        container.getChildAt(index).performClick();
        return container.getChildAt(index).findViewById(R.id.button);
    }

    private static void clickDone(ReportActivity activity) {
        Menu menu = activity.getToolbar().getMenu();
        // The first toolbar item must be the done item.
        assertEquals("완료", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
    }

    @Test
    public void reportsTheThreadWithTheChosenReason() throws Exception {
        long threadId = receivedThread("want to meet?").thread_id;
        ReportActivity activity = open(threadId);
        // Reasons appear after a load, so the wait ends once all ten are shown.
        waitFor(() -> reasonIds(activity).size() == 10);
        assertEquals(Arrays.asList(3, 6, 0, 2, 5, 8, 1, 4, 9, 7), reasonIds(activity));

        // Row 1 carries type 6, which matches the dialog text and the stored report type.
        row(activity, 1);
        clickDone(activity);
        dialogWith("[불법 광고, 조건만남 메시지]").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);

        assertEquals("Your report was sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A sent report also deletes the thread from the local database.
        assertNull(MessageDatabase.getMessageThread(threadId));
        // reporting_list belongs to the current user, B, and target_id 10001 is A.
        JSONObject report = call(new FuncRequest("reporting_list")).getJSONArray("list").getJSONObject(0);
        assertEquals(6, report.getInt("type"));
        assertEquals(10001, report.getLong("target_id"));
    }

    @Test
    public void meetingReasonsOnlyWithoutMeetingAndOneReasonAtATime() throws Exception {
        long threadId = receivedThread("want to meet?").thread_id;
        // This turns meeting on for B.
        call(new LikeMeetingRequest(true));
        // A jury value other than -1 gives the wait below a change to detect.
        UserPrefs.getInstance().setJury(5);
        ReportActivity activity = open(threadId);
        // my_info has answered once the jury it carries (none) is stored.
        waitFor(() -> UserPrefs.getInstance().getJury() == -1);
        // With meeting on, only the first six reasons remain.
        assertEquals(Arrays.asList(3, 6, 0, 2, 5, 8), reasonIds(activity));

        RadioButton first = row(activity, 0);
        RadioButton second = row(activity, 1);
        // Picking a second row unchecks the first.
        assertFalse(first.isChecked());
        assertTrue(second.isChecked());
        // Tapping the checked row again clears it, so no reason is chosen and done only shows a
        // toast.
        row(activity, 1);
        clickDone(activity);
        assertEquals("신고 사유를 선택해주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unknownThreadAndLostThreadAreRefused() throws Exception {
        long threadId = receivedThread("want to meet?").thread_id;
        // No thread is stored under id + 1, so the screen shows a toast and finishes during setup.
        ReportActivity none = open(threadId + 1);
        assertEquals("대화방 정보가 없습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        ReportActivity first = open(threadId);
        // Both screens open before either reports, so both find the thread.
        ReportActivity second = open(threadId);
        for (ReportActivity activity : Arrays.asList(first, second)) {
            row(activity, 0);
            clickDone(activity);
            dialogWith("[음담패설/성희롱 메시지]").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The wait is on the first screen in both passes. On the second pass it returns at
            // once, and the error dialog is awaited below.
            waitFor(() -> first.isFinishing());
        }
        // The first report deleted the thread here: the second finds none.
        dialogWith("Report Error: fail");
        // The failed report leaves the second screen open.
        assertFalse(second.isFinishing());
    }
}
