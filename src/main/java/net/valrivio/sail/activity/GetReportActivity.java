/*
 * Shows two tabbed lists of reports, one fetched with the "reported_list" function and one with
 * "reporting_list", and hands the report the user picks back to the calling screen. setupTabs
 * builds the ViewPager and tab strip, adds one ReportListFragment per function name passed as the
 * "func" argument, and restores the current tab. Each fragment sends a FuncRequest once its
 * activity is created and again when its empty text is tapped. The JSON response is decoded into
 * Report rows for ReportAdapter. Tapping a row selects it and reveals the action button, which
 * returns the gzipped report JSON and the user id with RESULT_OK.
 */
package net.valrivio.sail.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import net.valrivio.sail.R;
import net.valrivio.sail.request.FuncRequest;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.data.Report;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.MiscUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetReportActivity extends BaseActivity {

    /**
     * Assigned in setupTabs and read again in onSaveInstanceState to remember which tab is
     * showing.
     */
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.main_menu_report);

        setContentView(R.layout.report_fragment_activity);

        // 하단의 광고 영역을 숨긴다.
        View adFrame = findViewById(R.id.ad_frame);
        adFrame.setVisibility(View.GONE);

        // Has to run after setContentView, because it looks up body_frame and tabs in the inflated
        // layout.
        setupTabs(savedInstanceState);

    }

    /**
     * One list per function name. The fragment is its own Volley success and error listener, and
     * its view fields are assigned in onCreateView before any request is sent.
     */
    public static class ReportListFragment extends ListFragment implements Response.Listener, Response.ErrorListener {
        private ReportAdapter adapter;
        private ProgressBar progressBar;
        private TextView emptyText;
        private Button actionButton;
        /**
         * Chooses the request to send, the empty-list wording, and whether the status-1 check
         * applies when a report is returned.
         */
        private String func;

        @Override
        public void onResponse(final Object o) {
            // The response is assumed to be a JSONObject holding a "list" array.
            showReports((JSONObject) o);
        }

        public ReportListFragment() {
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.thread_get_list, container, false);
            actionButton = (Button) view.findViewById(R.id.button);
            // The button stays INVISIBLE rather than GONE until a row is chosen. onListItemClick
            // checks for INVISIBLE so the slide-in plays only on the first selection.
            actionButton.setVisibility(View.INVISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    Report report = adapter.getSelectedReport();
                    if (activity == null || report == null)
                        return;
                    // On the tab for reports filed against the user, a report with status 1 cannot
                    // be returned, so a dialog is shown and the screen stays open.
                    if ("reported_list".equals(func) && report.status == 1) {
                        Toaster.showDialog(null, "허위신고 접수중입니다. 심사가 완료될 때 까지 기다려주세요.", null);
                        return;
                    }
                    // The report is re-encoded as JSON text and gzipped into the "report"
                    // byte-array extra, so the receiver has to gunzip it before decoding.
                    byte[] stuff = MiscUtils.gzip(report.encodeJson().toString());
                    Intent data = new Intent();
                    data.putExtra("report", stuff);
                    data.putExtra("sail_id", UserPrefs.getInstance().getUserId());
                    activity.setResult(RESULT_OK, data);
                    activity.finish();
                }
            });

            progressBar = (ProgressBar) view.findViewById(R.id.marker_progress);
            emptyText = (TextView) view.findViewById(R.id.empty_title);
            // Tapping the empty text resends the same func request, and its result goes through
            // showReports or onErrorResponse like the first one.
            emptyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FuncRequest request = new FuncRequest(func);
                    request.execute(ReportListFragment.this, ReportListFragment.this);
                }
            });

            return view;
        }

        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // setupTabs always supplies "func". A missing argument falls back to "reported_list".
            this.func = (getArguments() != null ? getArguments().getString("func") : null);
            if (this.func == null)
                this.func = "reported_list";

            if ("reported_list".equals(this.func)) {
                emptyText.setText("신고된 내용이 없습니다.");
            } else {
                emptyText.setText("신고한 내용이 없습니다.");
            }

            // Resource 0 is never inflated, because getView builds its own rows. The adapter
            // starts empty so the list is attached before the request returns.
            adapter = new ReportAdapter(getActivity(), 0, new ArrayList<Report>());
            setListAdapter(adapter);
            // Stays visible until showReports or onErrorResponse hides it.
            progressBar.setVisibility(View.VISIBLE);
            FuncRequest request = new FuncRequest(this.func);
            request.execute(this, this);
        }

        @Override
        public void onDestroyView() {
            // With the adapter cleared, a response that arrives after the view is gone stops early
            // in showReports instead of filling a detached list.
            adapter = null;
            setListAdapter(adapter);
            super.onDestroyView();
        }

        /**
         * Child views cached on each row through setTag by createItemView, so recycled rows skip
         * findViewById.
         */
        static class ViewHolder {
            TextView titleText;
            TextView fromText;
            TextView dateText;
            RadioButton radioButton;
        }

        public class ReportAdapter extends ArrayAdapter<Report> {
            /**
             * -1 means nothing is selected. getSelectedReport then returns null and the action
             * button does nothing.
             */
            private int selectedPosition = -1;

            public ReportAdapter(final Context context, final int resource, final List<Report> reports) {
                super(context, resource, reports);
            }

            public void setSelectedPosition(int position) {
                this.selectedPosition = position;
                // Redraws the rows so the previously checked radio button is cleared and the new
                // one is checked.
                notifyDataSetChanged();
            }

            public Report getSelectedReport() {
                if (this.selectedPosition >= 0) {
                    return getItem(this.selectedPosition);
                }
                return null;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {

                Context context = getContext();

                View view = convertView;
                if (view == null)
                    view = createItemView(context);

                // Every row comes from createItemView, directly or through recycling, so the tag
                // is always a ViewHolder.
                ViewHolder holder = (ViewHolder) view.getTag();

                Report report = getItem(position);

                holder.titleText.setText("신고 번호 #" + report._id);
                holder.fromText.setText("신고사유: " + report.getTypeString(context));
                holder.dateText.setText(getStatusText(report.status));
                // Set on every bind so a recycled row does not keep the checked state of its
                // earlier position.
                holder.radioButton.setChecked(position == this.selectedPosition);
                return view;
            }

            public View createItemView(Context context) {
                View view = LayoutInflater.from(context).inflate(R.layout.thread_list_radio_item, null);
                ViewHolder holder = new ViewHolder();
                holder.titleText = (TextView) view.findViewById(R.id.title);
                holder.fromText = (TextView) view.findViewById(R.id.from);
                holder.dateText = (TextView) view.findViewById(R.id.date);
                holder.radioButton = (RadioButton) view.findViewById(R.id.radio_button);
                view.setTag(holder);
                return view;
            }

            /**
             * Statuses 1 and 2 get their own labels. Status 3 and any other value share the
             * completed label.
             */
            private CharSequence getStatusText(final int status) {
                if (status == 1) {
                    return "허위신고 접수 상태";
                } else if (status == 2) {
                    return "신고 해제됨";
                } else if (status == 3) {
                    return "신고 완료";
                } else {
                    return "신고 완료";
                }
            }
        }

        /**
         * Replaces the list with the response's "list" entries. For example, entries with types 1,
         * 100 and 2 produce two rows, because type 100 is skipped.
         */
        public void showReports(final JSONObject response) {
            progressBar.setVisibility(View.GONE);
            if (adapter == null)
                return;
            // The list is cleared before the "list" check, so a response without that array leaves
            // the list empty and shows the failure text.
            adapter.clear();

            JSONArray list = response.optJSONArray("list");
            if (list == null) {
                emptyText.setText("리스트를 불러올 수 없었습니다. 이유: 내역 없음.");
                return;
            }

            for (int i = 0; i <  list.length(); ++i) {
                JSONObject it = list.optJSONObject(i);
                Report report = Report.decode(it);
                // type 100 reports are not listed
                if (report.type != 100) {
                    adapter.add(report);
                }
            }
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            progressBar.setVisibility(View.GONE);
            // The Volley error message is appended to the empty text, and tapping that text
            // retries the request.
            emptyText.setText("리스트를 불러올 수 없었습니다: " + error.getMessage());
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            adapter.setSelectedPosition(position);
            if (actionButton.getVisibility() == View.INVISIBLE) {
                actionButton.setVisibility(View.VISIBLE);
                // The animation is put off until the next pre-draw, when the newly visible button
                // has been laid out. The listener removes itself so it runs once, and returning
                // false skips that frame so the button is not drawn at rest before sliding in.
                actionButton.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        actionButton.getViewTreeObserver().removeOnPreDrawListener(this);
                        actionButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up));
                        return false;
                    }
                });
            }
        }
    }

    private void setupTabs(final Bundle savedInstanceState) {
        viewPager = (ViewPager) findViewById(R.id.body_frame);
        // With only two pages, a limit of 4 keeps both fragments alive, so switching tabs does not
        // recreate them and send their requests again.
        viewPager.setOffscreenPageLimit(4);

        ReportListActivity.ReportPagerAdapter pagerAdapter = new ReportListActivity.ReportPagerAdapter(this, viewPager);
        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabs);
        tabStrip.setViewPager(viewPager);
        tabStrip.setShouldExpand(true);
        tabStrip.setTypeface(null, Typeface.NORMAL);
        tabStrip.setDividerColorResource(android.R.color.transparent);
        tabStrip.setTextColorResource(android.R.color.black);
        tabStrip.setUnderlineHeight(1);
        // Converts 4 dp to pixels for the current screen density.
        tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, getResources().getDisplayMetrics()));

        Bundle reportedArgs = new Bundle();
        reportedArgs.putString("func", "reported_list");
        pagerAdapter.addPage(R.string.report_by_others, ReportListFragment.class, reportedArgs);

        Bundle reportingArgs = new Bundle();
        reportingArgs.putString("func", "reporting_list");
        pagerAdapter.addPage(R.string.report_by_me, ReportListFragment.class, reportingArgs);

        // Refreshes the strip after both pages are added so it shows their tabs.
        tabStrip.notifyDataSetChanged();
        tabStrip.setOnPageChangeListener(pagerAdapter);

        // A saved "tab" takes priority over the "tab_index" extra. With neither, index 0 opens the
        // "reported_list" tab.
        if (savedInstanceState != null) {
            viewPager.setCurrentItem(savedInstanceState.getInt("tab"), false);
        } else {
            Logger2.log("init tab index => " + getIntent().getIntExtra("tab_index", 0));
            viewPager.setCurrentItem(getIntent().getIntExtra("tab_index", 0), false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same "tab" key that setupTabs reads back.
        outState.putInt("tab", viewPager.getCurrentItem());
    }

    @Override
    protected String getScreenPath() {
        return "/get_report";
    }

}
