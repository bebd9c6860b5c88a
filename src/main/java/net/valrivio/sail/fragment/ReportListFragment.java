/*
 * Fetches one list of reports from the server and shows them, with open and delete actions on each
 * row. The list type comes from the "func" argument and defaults to "reported_list".
 * onActivityCreated builds the adapter and sends a FuncRequest, with the fragment as both listener
 * and error listener; onResponse refills the adapter. A tap opens ReportViewActivity, and a long
 * press leads through a confirmation dialog to a DeleteReportRequest, whose DeleteCallback closes
 * the progress dialog and removes the row when the result is "ok". The adapter field is nulled in
 * onDestroyView, and the response handlers check it before they touch the list.
 */
package net.valrivio.sail.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.ReportViewActivity;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.data.Report;
import net.valrivio.sail.request.DeleteReportRequest;
import net.valrivio.sail.request.FuncRequest;
import net.valrivio.sail.view.MessageDialogs;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportListFragment extends ListFragment implements
		AdapterView.OnItemLongClickListener, Response.Listener<JSONObject>, Response.ErrorListener {

	/**
	 * Null from onDestroyView on; showReportList and DeleteCallback check for null before using
	 * it, because their responses can arrive after the view is gone.
	 */
	private ReportAdapter adapter;
	private ProgressBar progressBar;
	private TextView emptyView;

	/**
	 * Picks the empty-list text and the long-press dialog, and is passed to FuncRequest and to
	 * ReportViewActivity.
	 */
	private String listType;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.thread_list, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.marker_progress);
		emptyView = (TextView) view.findViewById(R.id.empty_title);
		// Tapping the empty text sends the same list request again, so a failed or empty load can
		// be retried; the progress bar is not shown again for this retry.
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new FuncRequest(listType).execute(ReportListFragment.this, ReportListFragment.this);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle b = getArguments();
		// A missing bundle and a missing "func" key both fall back to "reported_list".
		listType = b != null ? b.getString("func") : null;
		if (listType == null)
			listType = "reported_list";

		// Any type other than "reported_list", such as "reporting_list", gets the second
		// empty-list text.
		if ("reported_list".equals(listType))
			emptyView.setText("신고된 내용이 없습니다.");
		else
			emptyView.setText("신고한 내용이 없습니다.");

		// for item long click event
		getListView().setOnItemLongClickListener(this);

		// Resource id 0 is never used, because getView below inflates its own row layout.
		adapter = new ReportAdapter(getActivity(), 0, new ArrayList<Report>());
		setListAdapter(adapter);
		// Both onResponse and onErrorResponse hide the bar again.
		progressBar.setVisibility(View.VISIBLE);
		new FuncRequest(listType).execute(this, this);

	}

	@Override
	public void onDestroyView() {
		adapter = null;
		// Setting the field to null also marks the view as gone for responses that are still in
		// flight.
		setListAdapter(adapter);
		super.onDestroyView();
	}

	@Override
	public void onResponse(JSONObject response) {
		showReportList(response);
	}

	/**
	 * The progress bar is hidden before the adapter check, so it goes away even when the response
	 * is discarded.
	 */
	public void showReportList(JSONObject response) {
		progressBar.setVisibility(View.GONE);

		if (adapter == null)
			return;

		adapter.clear();

		// A response without a "list" array leaves the already-cleared adapter empty and puts a
		// failure text in place of the empty-list text.
		JSONArray reports = response.optJSONArray("list");
		if (reports == null) {
			emptyView.setText("리스트를 불러올 수 없었습니다. 이유: 내역 없음.");
			return;
		}

		for (int i = 0; i < reports.length(); i++) {
			Report report = Report.decode(reports.optJSONObject(i));
			// Entries whose type is 100 are left out; for example, entries with types 1, 100 and 2
			// give two rows.
			if (report.type != 100) {
				adapter.add(report);
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		progressBar.setVisibility(View.GONE);
		// The message is joined by string concatenation, so a VolleyError without a message shows
		// as "null".
		emptyView.setText("리스트를 불러올 수 없었습니다: " + error.getMessage());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Report report = (Report) l.getItemAtPosition(position);

		Intent intent = new Intent(getActivity(), ReportViewActivity.class);
		// putExtra only accepts a Report here if it is Serializable or Parcelable, so that must
		// hold for Report.
		intent.putExtra("report", report);
		intent.putExtra("func", listType);
		startActivity(intent);
	}

	/**
	 * Used for long presses that onItemLongClick does not confirm itself. The first Delete button
	 * only hands off to MessageDialogs.checkPearlsThenRun with the "delete_report" key, and passes
	 * it a listener that calls deleteReport.
	 */
	private void confirmDelete(final Report report) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				getActivity()).setCancelable(true);
		builder.setTitle(R.string.delete);
		builder.setMessage("신고된 내용을 삭제하면 진주가 소모됩니다. 신고 내역은 폰에서만 삭제되고 실제로 신고가 해제되거나 해적이 풀리는 것은 아닙니다. 그래도 삭제하시겠습니까?");

		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MessageDialogs.checkPearlsThenRun(getActivity(), "신고 내역 삭제하기",
						"delete_report", "신고된 내역을 삭제합니다.",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteReport(report);
							}
						});
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		// Any failure from showing the dialog is logged and not thrown to the caller.
		try {
			builder.create().show();
		} catch (Throwable t) {
			Logger2.logError(t);
		}
	}

	/**
	 * The progress dialog is indeterminate and cancelable; DeleteCallback dismisses it on both
	 * success and error.
	 */
	private void deleteReport(Report report) {
		ProgressDialog dialog = ProgressDialog.show(getActivity(),
				getString(R.string.delete), "신고 내역 삭제중...", true, true);
		DeleteCallback callback = new DeleteCallback(dialog, report);
		DeleteReportRequest request = new DeleteReportRequest(report._id);
		request.execute(callback, callback);
	}

	/**
	 * Returns true in every case, so the long press is consumed. Items in "reporting_list", and
	 * items in "reported_list" with status 2, get a direct confirm-then-delete dialog. Anything
	 * else, such as a reported item with status 1, goes through confirmDelete and its pearl check.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final Report report = (Report) parent.getItemAtPosition(position);
		if (report == null)
			return true;

		String confirmMessage = null;
		if ("reporting_list".equals(listType)) {
			confirmMessage = "해당 신고한 내역을 삭제하시겠습니까? 신고한 내역을 삭제하면 목록에서는 사라지지만 신고 취소가 되지는 않습니다. 신고 취소는 신고 내역으로 들어가서 신고 취소 버튼을 클릭하셔야 합니다.";
		} else if ("reported_list".equals(listType) && report.status == 2) {
			confirmMessage = "해당 신고된 내역을 삭제하시겠습니까?";
		} else {
			confirmDelete(report);
			return true;
		}

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				getActivity()).setCancelable(true);
		builder.setTitle(R.string.delete);
		builder.setMessage(confirmMessage);

		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Performs the same steps as deleteReport, with no pearl check on this path.
				ProgressDialog progress = ProgressDialog.show(getActivity(),
						getString(R.string.delete), "신고 내역 삭제중...", true, true);
				DeleteCallback callback = new DeleteCallback(progress, report);
				DeleteReportRequest request = new DeleteReportRequest(
						report._id);
				request.execute(callback, callback);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		try {
			builder.create().show();
		} catch (Throwable t) {
			Logger2.logError(t);
		}

		return true;
	}

	/**
	 * One instance per delete request; as an inner class it reads the fragment's adapter field
	 * when the response arrives, not when the request is made.
	 */
	class DeleteCallback implements Response.Listener<JSONObject>, Response.ErrorListener {

		Dialog dialog;
		Report report;

		DeleteCallback(Dialog dialog, Report report) {
			this.dialog = dialog;
			this.report = report;
		}

		@Override
		public void onResponse(JSONObject response) {
			handleDeleteResult(response);
		}

		public void handleDeleteResult(JSONObject response) {
			// Any exception from dismiss is swallowed, so the result below is still reported.
			try {
				dialog.dismiss();
			} catch (Exception e) {

			}

			// Only a result of exactly "ok" counts as success; any other value is shown in the
			// failure toast.
			if ("ok".equals(response.optString("result"))) {
				Toaster.show("해당 신고 내역이 삭제되었습니다.", Toast.LENGTH_SHORT);
				// the view may have been destroyed while the request was running
				if (adapter != null)
					adapter.remove(report);
			} else {
				Toaster.show("삭제 실패 ㅠ_ㅠ: " + response.optString("result"),
						Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			try {
				dialog.dismiss();
			} catch (Exception e) {

			}
			Toaster.show("삭제 실패 ㅠ_ㅠ: " + error, Toast.LENGTH_SHORT);
		}
	};

	/**
	 * Rows keep a ReportViewHolder as their view tag, set by createView, so a recycled row skips
	 * the findViewById lookups.
	 */
	public class ReportAdapter extends ArrayAdapter<Report> {

		public ReportAdapter(Context context, int resource,
				List<Report> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Context context = getContext();
			// Only new rows are inflated; a recycled convertView already carries its holder tag.
			if (convertView == null) {
				convertView = createView(context);
			}

			ReportViewHolder holder = (ReportViewHolder) convertView.getTag();
			Report report = getItem(position);

			StringBuilder sb = new StringBuilder();
			sb.append("신고 번호 #").append(report._id);
			holder.idView.setText(sb.toString());

			sb = new StringBuilder();
			sb.append("신고사유: ").append(report.getTypeString(context));
			holder.reasonView.setText(sb.toString());
			holder.statusView.setText(statusLabel(report.status));

			return convertView;
		}

		/**
		 * Statuses 1 and 2 have their own labels; 3 and any other value share the same final
		 * label.
		 */
		private CharSequence statusLabel(int status) {
			if (status == 1)
				return "허위신고 접수 상태";
			if (status == 2)
				return "신고 해제됨";
			if (status == 3)
				return "신고 완료";
			return "신고 완료";
		}

		public View createView(Context context) {
			// Inflated without a parent, so the row is not attached here; the ListView attaches
			// the returned view.
			View view = LayoutInflater.from(context).inflate(
					R.layout.thread_list_item, null);

			ReportViewHolder holder = new ReportViewHolder();
			holder.idView = (TextView) view.findViewById(R.id.title);
			holder.reasonView = (TextView) view.findViewById(R.id.from);
			holder.statusView = (TextView) view.findViewById(R.id.date);
			view.setTag(holder);

			return view;
		}
	}

	static class ReportViewHolder {
		TextView idView;
		TextView reasonView;
		TextView statusView;
	}
}
