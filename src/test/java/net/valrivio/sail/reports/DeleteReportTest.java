/*
 * Deletes reports from the report list by long-pressing its single row and confirming, then checks
 * the pearl balance. Deleting a received report needs two confirmations, a cost warning and then
 * the balance against the price, and it charges pearls. A report the user sent, or a received one
 * that has been marked false, is deleted after one confirmation at no cost.
 */
package net.valrivio.sail.reports;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;

import net.valrivio.sail.activity.ReportListActivity;
import net.valrivio.sail.fragment.ReportListFragment;
import net.valrivio.sail.request.MarkFalseReportRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DeleteReportTest extends ReportTestBase {

    private ListView openList(int tabIndex) {
        ReportListActivity activity = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        ListView list = ReportTestBase.<ReportListFragment>tab(activity, tabIndex).getListView();
        // The list loads asynchronously, and the wait ends at the one report that reportByB made.
        waitFor(() -> list.getAdapter().getCount() == 1);
        return list;
    }

    private static void longPressAndConfirm(ListView list, String confirmText) {
        // The long-press listener is called directly for row 0, so no touch events are needed.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        dialogWith(confirmText).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deletingAReceivedReportCostsPearls() throws Exception {
        reportByB(3);
        registerUser("a@example.com", true);
        buyPearls("pearl_11");
        ListView list = openList(0);

        longPressAndConfirm(list, "진주가 소모됩니다");
        // The second dialog compares the balance with the price.
        longPressAndConfirm(list, "You have 11 pearls; this needs 5.");
        waitFor(() -> list.getAdapter().getCount() == 0);

        assertEquals("해당 신고 내역이 삭제되었습니다.", ShadowToast.getTextOfLatestToast());
        // A balance of 11 minus the price of 5 leaves 6.
        assertEquals(6, pearls());
    }

    @Test
    public void ownAndReleasedReportsAreFree() throws Exception {
        reportByB(3);
        // The current user is still B, the reporter, so tab 1 holds B's sent report.
        ListView mine = openList(1);
        longPressAndConfirm(mine, "해당 신고한 내역을 삭제하시겠습니까?");
        waitFor(() -> mine.getAdapter().getCount() == 0);
        assertEquals(0, pearls());

        // Marking report 1 false makes its deletion free for the reported user.
        call(new MarkFalseReportRequest(1));
        // This switches to A, the reported user, before the received tab opens.
        registerUser("a@example.com", true);
        ListView released = openList(0);
        longPressAndConfirm(released, "해당 신고된 내역을 삭제하시겠습니까?");
        waitFor(() -> released.getAdapter().getCount() == 0);
        assertEquals("해당 신고 내역이 삭제되었습니다.", ShadowToast.getTextOfLatestToast());
    }
}
