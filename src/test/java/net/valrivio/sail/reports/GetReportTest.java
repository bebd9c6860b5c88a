/*
 * Opens the report picker by explicit component, as an outside caller starting it for a result
 * would, and checks what it returns. Picking a row reveals a button, and tapping that button sets
 * RESULT_OK with the report as gzipped JSON bytes and a sail_id extra, then finishes. A received
 * report that has been marked false is refused with a dialog and the screen stays open. The
 * current tab survives recreation through the saved "tab" key.
 */
package net.valrivio.sail.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.GetReportActivity;
import net.valrivio.sail.request.MarkFalseReportRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GetReportTest extends ReportTestBase {

    /** Started by the cafe app for a result, by component name. */
    private static ActivityController<GetReportActivity> start() {
        Intent intent = new Intent().setComponent(new ComponentName("net.valrivio.sail",
                "net.valrivio.sail.activity.GetReportActivity"));
        return Robolectric.buildActivity(GetReportActivity.class, intent).setup();
    }

    private static ListView rows(GetReportActivity activity, int tabIndex) {
        ListView list = ReportTestBase.<GetReportActivity.ReportListFragment>tab(activity, tabIndex).getListView();
        // Rows load asynchronously, so the wait ends once B's one report is listed.
        waitFor(() -> list.getAdapter().getCount() == 1);
        return list;
    }

    private static Button pick(GetReportActivity activity, int tabIndex) {
        ListView list = rows(activity, tabIndex);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The button belongs to the activity layout two parents above the list, and it stays
        // hidden until a row is picked.
        Button button = ((View) list.getParent().getParent()).findViewById(R.id.button);
        assertEquals(View.VISIBLE, button.getVisibility());
        return button;
    }

    @Test
    public void returnsTheChosenReport() throws Exception {
        reportByB(3);
        registerUser("a@example.com", true);
        GetReportActivity activity = start().get();
        // The ad frame is hidden on this screen.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_frame).getVisibility());
        View row = rows(activity, 0).getChildAt(0);
        assertEquals("신고 번호 #1", ((TextView) row.findViewById(R.id.title)).getText().toString());

        pick(activity, 0).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        // gunzip inflates the bytes and reads them as UTF-8 JSON.
        JSONObject report = new JSONObject(gunzip(data.getByteArrayExtra("report")));
        assertEquals(1, report.getLong("_id"));
        assertEquals(3, report.getInt("type"));
        // sail_id comes back as a long extra alongside the report.
        assertEquals(10001, data.getLongExtra("sail_id", 0));
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void refusesAReceivedReportUnderFalseClaimAndKeepsTheTab() throws Exception {
        reportByB(3);
        registerUser("a@example.com", true);
        // The report is marked false before the picker opens, so its list already carries that
        // status.
        call(new MarkFalseReportRequest(1));
        ActivityController<GetReportActivity> controller = start();
        GetReportActivity activity = controller.get();

        pick(activity, 0).performClick();
        dialogWith("허위신고 접수중입니다.");
        // The refusal sets no result and leaves the screen open.
        assertFalse(activity.isFinishing());

        ViewPager pager = activity.findViewById(R.id.body_frame);
        // The page changes without animation, so the saved state reads 1 at once.
        pager.setCurrentItem(1, false);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertEquals(1, saved.getInt("tab"));
        // recreate saves and restores through the real path, and the pager comes back on tab 1.
        activity = controller.recreate().get();
        assertEquals(1, activity.<ViewPager>findViewById(R.id.body_frame).getCurrentItem());
    }
}
