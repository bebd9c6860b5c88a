/*
 * Robolectric tests for the report viewer, run against the test server from ReportTestBase. In the
 * usual setup, reportByB files a report and registerUser switches to the reported user.
 * openReceived then opens the single row of the received tab and returns the ReportViewActivity
 * that the click starts. Menu actions go through clickMenu, and the confirmation dialogs that
 * follow are answered by matching their text. Server-side results are read back with status, which
 * queries the same list functions the app uses.
 */
package net.valrivio.sail.reports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.valrivio.sail.R;
import net.valrivio.sail.ReportViewActivity;
import net.valrivio.sail.activity.ReportListActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.Message;
import net.valrivio.sail.data.Report;
import net.valrivio.sail.fragment.ReportListFragment;
import net.valrivio.sail.request.FuncRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ReportViewTest extends ReportTestBase {
    /**
     * Milliseconds per day, 86,400,000. The long suffix matters for multiples: 60 * DAY is
     * 5,184,000,000, which would overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** A opens the report on A from the received tab. */
    private ReportViewActivity openReceived() {
        // Tab 0 of the report list is the received tab. Its adapter fills asynchronously, so the
        // wait for exactly one row guarantees that position 0 is the report just filed.
        ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        ListView rows = ReportTestBase.<ReportListFragment>tab(list, 0).getListView();
        waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        return (ReportViewActivity) next(list);
    }

    /**
     * Only the first toolbar item is reachable here. Asserting its title first makes the test fail
     * on the wrong action instead of silently invoking it.
     */
    private static void clickMenu(ReportViewActivity activity, String title) {
        Menu menu = activity.getToolbar().getMenu();
        assertEquals(title, menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
    }

    private static void click(String dialogText, int button) {
        dialogWith(dialogText).getButton(button).performClick();
    }

    /**
     * Reads the "status" field of the first entry in the "list" array that the server returns for
     * the given list function.
     */
    private static int status(String func) {
        return call(new FuncRequest(func)).optJSONArray("list").optJSONObject(0).optInt("status");
    }

    /**
     * Marking a report false needs two confirmations in this order before the outcome dialog,
     * whose text is passed in as the expected answer.
     */
    private static void markFalse(ReportViewActivity activity, String answer) {
        clickMenu(activity, "허위신고 등록");
        click("공개 등록하시겠습니까?", DialogInterface.BUTTON_POSITIVE);
        click("허위신고로 등록하시겠습니까?", DialogInterface.BUTTON_POSITIVE);
        dialogWith(answer);
    }

    @Test
    public void showsTheReportOnMeAndRegistersItAsFalse() throws Exception {
        reportByB(3);
        registerUser("a@example.com", true);
        ReportViewActivity activity = openReceived();

        ListView messages = activity.findViewById(android.R.id.list);
        TextView header = activity.findViewById(R.id.header_text);
        // The header text carries the report id; this is the first report on a fresh server, so
        // the id is 1.
        assertEquals("해당 신고 기록의 고유 번호는 1입니다.", header.getText().toString());
        assertEquals(2, messages.getAdapter().getCount());
        Message shipOfA = (Message) messages.getAdapter().getItem(1);
        assertEquals("want to meet?", shipOfA.message);
        // In the received view, the reported user's own message carries writer id -1. In the
        // reporter's view (see reporterCancelsTheReport) the same row carries the report's
        // target_id.
        assertEquals(-1, shipOfA.writer_id);

        markFalse(activity, "허위 신고로 등록했습니다.");
        // A successful registration moves the report on the reported side from status 0 to 1.
        assertEquals(1, status("reported_list"));
    }

    @Test
    public void photoEvidenceShowsItsImageAndText() throws Exception {
        // A photo message is itself a JSON string holding an image url and a caption, nested
        // inside the evidence messages, which are in turn serialized to a string.
        String photo = new JSONObject().put("url", server.url() + "/files/sea.png").put("message", "the sea").toString();
        Report report = Report.decode(new JSONObject().put("_id", 7).put("evidence", new JSONObject()
                .put("messages", new JSONArray().put(new JSONObject().put("message", photo))).toString()));
        ReportViewActivity activity = Robolectric.buildActivity(ReportViewActivity.class,
                new Intent().putExtra("report", report).putExtra("func", "reporting_list")).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Row 1 is the evidence message: the header's row comes first in this adapter, as the
        // received test's item 1 also shows.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.main_image).getVisibility());
        assertEquals("the sea", row.<TextView>findViewById(R.id.main_text).getText().toString());
    }

    @Test
    public void falseReportRefusedWhenLongBlockedOrOlderThanAMonth() throws Exception {
        reportByB(3);
        registerUser("a@example.com", true);
        ReportViewActivity activity = openReceived();

        // A block ending 60 days from now is treated as long, so the registration is refused.
        server.block("a@example.com", System.currentTimeMillis() + 60 * DAY);
        markFalse(activity, "장기차단 상태라 허위 신고로 등록을 하지 못합니다.");

        // A shorter block doesn't stop it; the age of the report does.
        server.block("a@example.com", System.currentTimeMillis() + 20 * DAY);
        // The age argument is what triggers the expiry refusal here, since a 20-day block alone
        // does not stop registration.
        server.judge(1, 0, null, 31);
        markFalse(activity, "허위 신고 등록 기간이 지난 내역입니다.");
        // Both attempts were refused, so the status stays at 0.
        assertEquals(0, status("reported_list"));
    }

    @Test
    public void reporterCancelsTheReport() throws Exception {
        reportByB(3);
        // The report comes from the reporter's own list, and the activity is opened with func
        // "reporting_list" to show the reporter's view.
        Report report = Report.decode(call(new FuncRequest("reporting_list")).getJSONArray("list").getJSONObject(0));
        ReportViewActivity activity = Robolectric.buildActivity(ReportViewActivity.class,
                new Intent().putExtra("report", report).putExtra("func", "reporting_list")).setup().get();
        Message shipOfA = (Message) activity.<ListView>findViewById(android.R.id.list).getAdapter().getItem(1);
        assertEquals(report.target_id, shipOfA.writer_id);

        // Out of the server's reach, the report is not said to be cancelled.
        serverGone();
        clickMenu(activity, "신고 취소");
        click("신고를 취소하시겠습니까?", DialogInterface.BUTTON_POSITIVE);
        dialogWith("에러 발생으로 취소 불가");
        // Pointing sail.server back at the test server lets the second cancel attempt reach it.
        System.setProperty("sail.server", server.url());

        clickMenu(activity, "신고 취소");
        click("신고를 취소하시겠습니까?", DialogInterface.BUTTON_POSITIVE);
        dialogWith("신고를 취소하였습니다.");
        // Cancellation is processed asynchronously; afterwards both the reporter's list and, once
        // logged in as the reported user, the received list show status 2.
        waitFor(() -> status("reporting_list") == 2);
        registerUser("a@example.com", true);
        assertEquals(2, status("reported_list"));
    }

    @Test
    public void inquiryGoesToTheCafeApp() throws Exception {
        reportByB(3);
        // Status 3 with a review JSON adds reviewer lines to the header. The blank comment field
        // produces no line, as the expected text below shows.
        server.judge(1, 3, "{\"jury_name\":\"Kim\",\"judge\":\"guilty\",\"action\":\"3 days\",\"comment\":\" \"}", 0);
        registerUser("a@example.com", true);
        ReportViewActivity activity = openReceived();
        assertEquals("해당 신고 기록의 고유 번호는 1입니다.\n\nKim님께서 심사한 내용입니다.\n심사 결과: guilty\n조치: 3 days",
                activity.<TextView>findViewById(R.id.header_text).getText().toString());

        clickMenu(activity, "신고 문의");
        // The inquiry intent carries the cafe write URI, the user id as "sail_id" and the report
        // as gzipped JSON bytes, which gunzip restores for checking.
        Intent cafe = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.cafe://write_report", cafe.getDataString());
        assertEquals(UserPrefs.getInstance().getUserId(), cafe.getLongExtra("sail_id", 0));
        JSONObject sent = new JSONObject(gunzip(cafe.getByteArrayExtra("report")));
        assertEquals(1, sent.getLong("_id"));
        assertEquals(3, sent.getInt("status"));

        // With activity checking on, Robolectric refuses intents no installed activity resolves,
        // so the cafe launch fails and the not-installed dialog appears. Checking is switched off
        // again before the positive button, so the store intent can be recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickMenu(activity, "신고 문의");
        AlertDialog noCafe = dialogWith("카페앱이 설치되어있지 않습니다.");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        noCafe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The store intent may be started after a posted step, hence the wait before reading it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.example.cafe", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
