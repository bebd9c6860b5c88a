/*
 * Shows one report record as a read-only message list under a header that summarises the record.
 * The options menu holds one item, chosen by the "func" extra and the report's status. With
 * "reported_list" and status 0, the item leads through a two-step dialog to a mark-false request;
 * with "reporting_list" and status 0, it asks to cancel the report; otherwise it hands the record
 * to an external app through a custom-scheme link. Server results are reported through dialogs
 * shown by Toaster.
 */
package net.valrivio.sail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.valrivio.sail.activity.ToolbarActivity;
import net.valrivio.sail.ad.AdBannerView;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.Message;
import net.valrivio.sail.data.Report;
import net.valrivio.sail.request.MarkFalseReportRequest;
import net.valrivio.sail.ui.BackgroundHelper;
import net.valrivio.sail.ui.MiscUtils;
import net.valrivio.sail.view.MessageListView;

import org.json.JSONObject;

public class ReportViewActivity extends ToolbarActivity {
	/**
	 * The intent's func extra; it decides both the menu item and whether message sides are
	 * flipped.
	 */
	private String reportFunc;
	/**
	 * Read from the intent's parcelable extra; onCreate finishes the screen when it is absent.
	 */
	private Report report = null;
	private AdBannerView adController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_view);
		setRequestedOrientation(UserPrefs.getInstance().getScreenOrientation());
		View backgroundView = findViewById(R.id.background);
		// Created before the report check, so the call to removeAdView in onDestroy has an object
		// even when the screen closes early.
		adController = new AdBannerView(findViewById(R.id.ad_frame));
	    
	    report = getIntent().getParcelableExtra("report");
	    reportFunc = getIntent().getStringExtra("func");
	    if (report == null) {
	    	finish();
	    	return;
	    }
	    
	    // Any writer_id other than -1 becomes -1, and -1 becomes 1. For example, 1 and 5 both end
	    // up as -1, so the original ids are not kept.
	    if ("reported_list".equals(reportFunc) && report.message_list != null) { // Swap the writer side of each message
	    	for (Message m : report.message_list) {
		    	if (m.writer_id == -1) {
		    		m.writer_id = 1;
		    	} else {
		    		m.writer_id = -1;
		    	}
	    	}
	    }
	    
		ListView messageList = (ListView)findViewById(android.R.id.list);

		final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    	// The header is added before setAdapter below, the order that older ListView versions
    	// require.
    	View headerLayout = inflater.inflate(R.layout.chatroom_header, null);
		messageList.addHeaderView(headerLayout);
		TextView headerText = (TextView)headerLayout.findViewById(R.id.header_text);
		
		// The header lists the record id, each comment that is present, and the jury's name,
		// judgement, action and any non-blank comment; the final trim removes the trailing
		// newline.
		StringBuilder message = new StringBuilder("해당 신고 기록의 고유 번호는 " + report._id + "입니다.\n");
		if (report.reporter_comment != null) {
			message.append("\n신고 한 사람 코멘트: " + report.reporter_comment + "\n");
		}
		if (report.target_comment != null) {
			message.append("\n신고 된 사람 코멘트: " + report.target_comment + "\n");
		}
		if (report.juryComment != null) {
			message.append("\n" + report.juryComment.jury_name + "님께서 심사한 내용입니다.\n");
			message.append("심사 결과: " + report.juryComment.judge + "\n");
			message.append("조치: " + report.juryComment.action);
			if (report.juryComment.comment != null && report.juryComment.comment.trim().length() > 0) {
				message.append("\n코멘트: " + report.juryComment.comment);
			}
		}
		
		headerText.setText(message.toString().trim());
		
		/* Color background */
		if(UserPrefs.getInstance().isBackground()) {
			BackgroundHelper.applyCurrentBackground(backgroundView);
		}else{
			backgroundView.setBackgroundColor(0xFF3A3A41);
		}
		
	    MessageListView.MessageAdapter adapter = new MessageListView.MessageAdapter(this) {
			// Returning false for every position makes each row unclickable, so the list is
			// display-only.
			@Override public boolean isEnabled(int position) { return false; }
		};
	    adapter.setMessages(report.message_list);
	    messageList.setAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The false-report and cancel items appear only at status 0; every other combination of
		// func and status falls through to the inquiry item.
		if ("reported_list".equals(reportFunc) && report.status == 0) {
			menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "허위신고 등록")
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showPublicRegisterDialog();
					return true;
				}
			});
		} else if ("reporting_list".equals(reportFunc) && report.status == 0) {
			menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "신고 취소")
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showCancelReportDialog();
					return true;
				}
			});
		} else {
			menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "신고 문의")
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					openReportInquiry();
					return true;
				}
			});			
		}
		return true;
	}
	
	private void openReportInquiry() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("com.example.cafe://write_report");
		intent.setData(uri);
		// Sends the record as gzipped JSON together with the user id. If no app handles the
		// scheme, startActivity throws and the catch shows a dialog offering the market listing.
		intent.putExtra("report", MiscUtils.gzip(report.encodeJson().toString()));
		intent.putExtra("sail_id", UserPrefs.getInstance().getUserId());
		try {
			startActivity(intent);
		} catch (Exception e) {
			Toaster.showDialog(this, null,	"카페앱이 설치되어있지 않습니다. 마켓에서 다운로드 받으세요~", "마켓 가기", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    Intent goToMarket = new Intent();
			    	goToMarket.setAction(Intent.ACTION_VIEW);
				    goToMarket.setData(Uri.parse("market://details?id=com.example.cafe"));
				    startActivity(goToMarket);
				}
			}, "닫기", null);
		}
	}
	
	/**
	 * Second step after showPublicRegisterDialog. On confirm it logs an analytics event, shows a
	 * progress dialog and sends MarkFalseReportRequest with the report id.
	 */
	private void submitReport() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("허위신고 등록").setMessage("허위신고로 등록하시겠습니까?").setCancelable(true);
		
        builder.setPositiveButton("등록", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int i) {
        		Analytics.getInstance(ReportViewActivity.this).track("Report", "False", "", 1);
        		final ProgressDialog progress = ProgressDialog.show(ReportViewActivity.this, null, "등록중");
        		new MarkFalseReportRequest(report._id).execute(new Response.Listener() {
					@Override public void onResponse(Object response) {
						// Both listeners dismiss the progress dialog first. The result field then
						// picks the message: "ok", "blocked" or "too old", with any other value
						// shown as an error together with its text.
						JSONObject json = (JSONObject) response;
						progress.dismiss();
						String result = json.optString("result");
						if ("ok".equals(result)) {
							Toaster.showDialog("완료", "허위 신고로 등록했습니다.", null);
						} else if ("blocked".equals(result)) {
							Toaster.showDialog("에러", "장기차단 상태라 허위 신고로 등록을 하지 못합니다. 카페 신고 문의 게시판을 이용해주세요.", null);
						} else if ("too old".equals(result)) {
							Toaster.showDialog("에러", "허위 신고 등록 기간이 지난 내역입니다. (한달내에만 가능)", null);
						} else {
							Toaster.showDialog("에러", "에러 발생으로 등록 불가: " + result, null);
						}
					}
				}, new Response.ErrorListener() {
					@Override public void onErrorResponse(VolleyError error) {
						progress.dismiss();
						Toaster.showDialog("에러", "에러 발생으로 등록 불가: " + error, null);
					}
				});
        	}
        });
        
        builder.setNegativeButton("닫기", null); // Adding negative button
        
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * First step: it explains public registration and links to the rules; only the positive button
	 * continues to submitReport.
	 */
	private void showPublicRegisterDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("허위신고 등록")
	    .setMessage("허위신고로 공개 등록하시겠습니까? 공개 등록하면 다른 사용자들이 신고 내용을 열람하고 허위여부를 심사합니다. 기존의 신고 내역이 심사 결과에 영향을 끼칠 수 있으며, 결과에 따라서 차단 기간이 더 길어질 수도 있습니다.\n\n위 사항에 동의하는 경우에만 공개 등록을 할 수 있습니다. 등록을 하기전에 신고 규정을 꼭 확인하시기 바랍니다.").setCancelable(true);

	    builder.setPositiveButton("공개 등록", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int i) {
	    		submitReport();
	    	}
	    });

	    builder.setNeutralButton("규정 보기", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int i) {
	    		Intent loadBrowse = new Intent();
	    		loadBrowse.setAction(Intent.ACTION_VIEW);
	    		loadBrowse.setData(Uri.parse("http://community.example/rules/6399"));
				startActivity(loadBrowse);
				// Opening the rules page also records the same URL as an analytics event.
				Analytics.getInstance(ReportViewActivity.this).track("Report", "Url", "http://community.example/rules/6399", 1);
	    	}
	    });
	    
	    builder.setNegativeButton(android.R.string.no, null); // Adding negative button
	    
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	private void showCancelReportDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.report).setMessage("신고를 취소하시겠습니까?").setCancelable(true);
		
        builder.setPositiveButton("신고 취소", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int i) {
        		// The report reads as cancelled only once the server says "ok".
        		new MarkFalseReportRequest(report._id).execute(new Response.Listener() {
					@Override public void onResponse(Object response) {
						String result = ((JSONObject) response).optString("result");
						if ("ok".equals(result)) {
							Toaster.showDialog("신고", "신고를 취소하였습니다.", null);
						} else {
							Toaster.showDialog("에러", "에러 발생으로 취소 불가: " + result, null);
						}
					}
				}, new Response.ErrorListener() {
					@Override public void onErrorResponse(VolleyError error) {
						Toaster.showDialog("에러", "에러 발생으로 취소 불가: " + error, null);
					}
				});
        		// Logged as soon as the request has been started, whatever its result; unlike the
        		// false-report path, no progress dialog is shown.
        		Analytics.getInstance(ReportViewActivity.this).track("Report", "Cancel", "", 1);
        	}
        });
        
        builder.setNegativeButton("아니요", null);
        
        AlertDialog alert = builder.create();
        alert.show();
	}

	@Override
	protected void onDestroy() {
		// Releases the banner created in onCreate before the base class tears the activity down.
		adController.removeAdView();
		super.onDestroy();
	}

	@Override
	protected String getScreenPath() {
		// A fixed path that identifies this screen to the base class.
		return "/report_view";
	}
}
