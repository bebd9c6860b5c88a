/*
 * Lets the user pick one reason for reporting a message thread and submits it. onCreate checks the
 * thread id extra and builds one radio row per reason with addReasonItem. It then asks the server,
 * through FuncRequest("my_info"), whether to append four more reasons. The rows share
 * reportButtons and reasonTitles: onCheckedChanged keeps at most one button checked, and
 * confirmReport finds that button, reads its integer tag and, after a confirm dialog, hands
 * threadId and the tag to a ThreadDeleter. The ThreadActionListener callbacks onSuccess and
 * onResult show and dismiss a progress dialog, and the activity finishes with RESULT_OK when the
 * reply's result is "ok".
 */
package net.valrivio.sail.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.request.FuncRequest;
import net.valrivio.sail.request.ThreadDeleter;

import org.json.JSONObject;

public class ReportActivity extends ToolbarActivity implements CompoundButton.OnCheckedChangeListener, ThreadDeleter.ThreadActionListener {
    /**
     * Every row's radio button in insertion order; confirmReport takes the first checked one, and
     * onCheckedChanged walks the list to keep a single selection.
     */
    private ArrayList<RadioButton> reportButtons = new ArrayList<RadioButton>();
    /**
     * Maps each reason tag to its row title so the confirm dialog can name the chosen reason; a
     * repeated tag would overwrite the earlier title.
     */
    private SparseArray<String> reasonTitles = new SparseArray<String>();
    private LinearLayout container;
    private long threadId;
    private MessageThread messageThread;
    /**
     * Created in onSuccess and dismissed in onResult; it stays null until onSuccess runs.
     */
    ProgressDialog progressDialog = null;

    /**
     * Builds the launch intent; the id goes under the "thread_id" extra that onCreate reads back.
     */
    public static Intent createIntent(long threadId) {
        return new Intent(GlobalApplication.appContext, ReportActivity.class)
                .putExtra("thread_id", threadId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report);
        container = (LinearLayout) findViewById(R.id.linear_layout);

        setTitle("신고하기");

        // A missing extra yields -1, and any id of zero or below counts as missing; both guards
        // are skipped when Logger2.DEBUG is true, so the activity can continue without a thread.
        threadId = getIntent().getLongExtra("thread_id", -1);
        if (threadId <= 0 && !Logger2.DEBUG) {
            Toaster.show("대화방 정보가 없습니다.");
            finish();
            return;
        }

        messageThread = MessageDatabase.getMessageThread(threadId);
        if (messageThread == null && !Logger2.DEBUG) {
            Toaster.show("대화방 정보가 없습니다.");
            finish();
            return;
        }

        // Each call appends one row, and the third argument is the reason id sent with the report,
        // so rows appear in call order (3, 6, 0, 2, 5, 8) rather than by id.
        addReasonItem("음담패설/성희롱 메시지", "성과 관련된 주제를 뜬금없이 꺼내거나 초성이나 은유로 은근히 돌려말하는 경우", 3);

        // 6, 불법 광고
        addReasonItem("불법 광고, 조건만남 메시지", "도박사이트 광고, 통장임대, 조건만남등의 불법적인 행위", 6);

        // 0, 단순 광고
        addReasonItem("단순 광고, 반복성 메시지", "업체 광고나 추천인 링크를 보내며 홍보하는 경우, 또는 같은 내용의 메시지를 계속해서 보내는 경우.", 0);

        // 2, 욕설비방
        addReasonItem("욕설/비방이 포함된 메시지", "욕설 및 비속어를 사용하거나, 상대방 또는 제3자에 대한 비방을 하는 경우", 2);

        // 5, 허위프로필
        addReasonItem("허위프로필 등록", "성별이나 나이를 속여 가입한 것이 명백한 경우", 5);

        // 8, 부적절한 메시지
        addReasonItem("부적절한 메시지", "지역감정을 유발하거나 소모적인 논쟁을 유도하려는 경우", 8);

        // Separates the fixed reasons from any added by the server reply, which land below it
        // because addView appends to the end.
        addGapView();

        // 만남 설정 여부에 따라 추가 신고 사유를 보여준다
        new FuncRequest("my_info").execute(new Response.Listener() {
            @Override
            public void onResponse(Object oo) {
                JSONObject response = (JSONObject) oo;

                // The reply arrives after onCreate has returned, so any extra rows are appended
                // once it comes back; a result other than "ok" adds nothing.
                if (!"ok".equals(response.optString("result"))) {
                    return;
                }

                boolean isLikeMeetingForce = response.optBoolean("like_meeting_force", false);
                boolean isLikeMeeting = response.optBoolean("like_meeting", false);

                // The four extra reasons (ids 1, 4, 9, 7) are added only when both flags are false
                // or absent; if either is true, the list keeps the six fixed reasons.
                if (isLikeMeetingForce || isLikeMeeting) {
                } else {
                    // 1, 만남/연락처 요구
                    addReasonItem("만남/연락처 요구", "만남을 요구하거나 전화번호, 메신저 아이디등의 연락처를 요구하는 경우", 1);

                    addReasonItem("신상정보 노출/요구", "몇살? 어디야? 등의 신상정보 요구 및 어디사는 몇살입니다,기혼입니다 등의 자신의 신상정보를 노출하는 경우.", 4);

                    // 9, 조건성 답장 요구
                    addReasonItem("조건성 답장 요구", "~~하신분 있나요? 어디 사시는 분만 답장. 등의 특정 조건에 맞는 사람에게만 답장을 요구하는 경우", 9);

                    // 7, 상황극
                    addReasonItem("상황극 유도", "자기야, 여보 등등 연인/부부 상황극이나 주인, 노예 상황극을 시도하는 경우", 7);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure only a toast is shown, and the six fixed reasons stay usable.
                Toaster.show("네트워크 연결을 확인해주세요.");
            }
        });

    }

    /**
     * Called from the toolbar's single menu item.
     */
    private void confirmReport() {
        RadioButton button = null;
        // onCheckedChanged leaves at most one button checked, so the first match is the selection.
        for (RadioButton el : reportButtons) {
            if (el.isChecked()) {
                button = el;
                break;
            }
        }
        if (button == null) {
            Toaster.show("신고 사유를 선택해주세요.");
            return;
        }

        // This is the tag set in addReasonItem; for the abusive-language row it is 2, so the
        // dialog shows reasonTitles.get(2) and the ThreadDeleter gets (threadId, 2).
        final Integer reasonId = (Integer) button.getTag();

        Toaster.showDialog(this, "신고하기", "다음의 사유로 신고하시겠습니까?\n[" + reasonTitles.get(reasonId)+ "]",
                getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
            public void onClick(DialogInterface dialog, int which) {
                // 확인 버튼으로 다시 들어오는 루틴
                    final ThreadDeleter threadDeleter = new ThreadDeleter(threadId, reasonId);
                    // This activity is passed as the ThreadActionListener, so onSuccess and
                    // onResult below receive the outcome.
                    threadDeleter.deleteThread(ReportActivity.this);
            }
        }, getString(android.R.string.cancel), null);
    }

    /**
     * Inflated without attaching (false) so the row can be set up before container.addView appends
     * it.
     */
    private void addReasonItem(String title, String content, Integer tag) {
        View inflated = LayoutInflater.from(this).inflate(R.layout.report_item, container, false);
        ((TextView) inflated.findViewById(R.id.title)).setText(title);
        ((TextView) inflated.findViewById(R.id.description)).setText(content);
        final RadioButton button = (RadioButton) inflated.findViewById(R.id.button);
        // Both row taps and direct taps on the button change its checked state and so pass through
        // onCheckedChanged, which keeps the single-selection rule.
        button.setOnCheckedChangeListener(this);
        button.setTag(tag);
        inflated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping a checked row unchecks it, so the user can end with no reason chosen,
                // which confirmReport rejects.
                button.setChecked(!button.isChecked());
            }
        });
        reportButtons.add(button);
        container.addView(inflated);

        reasonTitles.put(tag, title);
    }


    /**
     * Passing container as root attaches the gap view at once, unlike addReasonItem, which
     * attaches by hand.
     */
    private void addGapView() {
        LayoutInflater.from(this).inflate(R.layout.gap, container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single always-visible action; confirmReport only shows a toast until a reason is
        // chosen.
        MenuItem item = menu.add("완료");
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                confirmReport();
                return true;
            }
        });
        return true;
    }

    @Override
    protected String getScreenPath() {
        return "/report";
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Unchecking the other buttons re-enters this method with isChecked false, which does
        // nothing, so the loop cannot recurse.
        if (isChecked) {
            for (RadioButton btn : reportButtons) {
                if (btn != compoundButton && btn.isChecked())
                    btn.setChecked(false);
            }
        }
    }

    @Override
    public void onSuccess() {
        // Shown here and dismissed in onResult, so it covers the wait between the two callbacks.
        progressDialog = ProgressDialog.show(this, null, "신고내역을 제출중입니다.");
    }

    @Override
    public void onResult(JSONObject json) {
        // If onResult arrives without an earlier onSuccess, progressDialog is null and the
        // exception is swallowed here.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }

        final String result = json.optString("result");
        if (!"ok".equals(result)) {
            // Prefers the server's message and otherwise shows the raw result, which optString
            // returns as an empty string when the key is missing.
            final String message = json.has("message") ? json.optString("message") : result;
            Toaster.showDialog("신고 제출 오류", "Report Error: " + message, null);
            return;
        }

        Toaster.showToast(R.string.report_result, Toast.LENGTH_SHORT);
        // RESULT_OK tells the calling activity that the report went through.
        setResult(RESULT_OK);
        finish();
    }
}
