/*
 * Checks the two tabs of the report list: what a row shows, the empty and failure texts, the
 * delete menu, and how reason types and status codes become labels. Rows are built through the
 * adapter's getView instead of from laid-out children. The same server answer is fed to both the
 * list screen and the report picker, and both must label the rows the same way.
 */
package net.valrivio.sail.reports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.GetReportActivity;
import net.valrivio.sail.activity.ReportListActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.User;
import net.valrivio.sail.fragment.ReportListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReportListTest extends ReportTestBase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static TextView emptyText(ListView list) {
        // The empty and failure text lives in the fragment layout beside the list.
        return ((View) list.getParent()).findViewById(R.id.empty_title);
    }

    @Test
    public void showsReceivedAndSentReportsInTwoTabs() throws Exception {
        reportByB(3);
        registerUser("a@example.com", true);
        ReportListActivity activity = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.body_frame);
        assertEquals("Reports on me", pager.getAdapter().getPageTitle(0));
        assertEquals("My reports", pager.getAdapter().getPageTitle(1));

        ListView received = ReportTestBase.<ReportListFragment>tab(activity, 0).getListView();
        waitFor(() -> received.getAdapter().getCount() == 1);
        // getView with a null convertView builds the row even if the list has not been laid out.
        View row = received.getAdapter().getView(0, null, received);
        assertEquals("신고 번호 #1", text(row, R.id.title));
        // For this user, type 3 shows as an English reason. The Korean-locale test below shows the
        // same type with a Korean label, so the reason label follows the user's locale.
        assertEquals("신고사유: Sexual content", text(row, R.id.from));
        assertEquals("신고 완료", text(row, R.id.date));
        ListView mine = ReportTestBase.<ReportListFragment>tab(activity, 1).getListView();
        // A has sent nothing, so the second tab waits for its empty text.
        waitFor(() -> "신고한 내용이 없습니다.".equals(emptyText(mine).getText().toString()));

        Menu menu = activity.getToolbar().getMenu();
        menu.performIdentifierAction(R.id.menu_delete, 0);
        // The delete menu item opens a dialog with this title.
        assertEquals("신고 내용 삭제하기", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The TNK interstitial stand-in has no ad, so back closes the screen at once.
        activity.onBackPressed();
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void tappingTheFailureTextRetries() throws Exception {
        // The screen opens before any report exists, so the load fails with the "no history"
        // reason.
        ReportListActivity activity = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        ListView received = ReportTestBase.<ReportListFragment>tab(activity, 0).getListView();
        waitFor(() -> emptyText(received).getText().toString().equals("리스트를 불러올 수 없었습니다. 이유: 내역 없음."));

        reportByB(3);
        registerUser("a@example.com", true);
        // Tapping the failure text reloads the list, which now finds the new report.
        emptyText(received).performClick();
        waitFor(() -> received.getAdapter().getCount() == 1);
    }

    @Test
    public void statusLabelsAndReasonsInBothLists() throws Exception {
        User korean = registerUser("a@example.com", true);
        korean.locale = "ko";
        // The changed locale is saved back so the list reads Korean reason labels.
        UserPrefs.getInstance().setUser(korean);
        JSONObject answer = new JSONObject("{\"result\":\"ok\",\"list\":["
                + "{\"_id\":1,\"type\":3,\"status\":0},{\"_id\":2,\"type\":100,\"status\":0},"
                + "{\"_id\":3,\"type\":9,\"status\":1},{\"_id\":4,\"type\":6,\"status\":2},"
                + "{\"_id\":5,\"type\":0,\"status\":3}]}");
        // Five entries go in and four rows come out: the type 100 entry yields no row, and status
        // 3 shows the same label as status 0.
        String[] expected = {"음담패설/성희롱 신고 완료", "답장 제한/조건성 허위신고 접수 상태",
                "불법광고/조건만남 신고 해제됨", "홍보/반복성 신고 완료"};

        ReportListActivity list = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        ReportListFragment fragment = tab(list, 0);
        // Waiting for the fragment's own load to end keeps that load from overwriting the injected
        // answer.
        waitFor(() -> fragment.getView().findViewById(R.id.marker_progress).getVisibility() == View.GONE);
        fragment.showReportList(answer);
        assertRows(fragment.getListView(), expected);

        GetReportActivity pick = Robolectric.buildActivity(GetReportActivity.class).setup().get();
        GetReportActivity.ReportListFragment pickFragment = tab(pick, 0);
        waitFor(() -> pickFragment.getView().findViewById(R.id.marker_progress).getVisibility() == View.GONE);
        pickFragment.showReports(answer);
        assertRows(pickFragment.getListView(), expected);
    }

    private static void assertRows(ListView list, String[] expected) {
        ListAdapter adapter = list.getAdapter();
        assertEquals(expected.length, adapter.getCount());
        for (int i = 0; i < expected.length; i++) {
            View row = adapter.getView(i, null, list);
            // substring(6) drops the six characters of the reason prefix, the four Hangul letters,
            // the colon and the space, leaving only the reason.
            assertEquals(expected[i], text(row, R.id.from).substring(6) + " " + text(row, R.id.date));
        }
    }
}
