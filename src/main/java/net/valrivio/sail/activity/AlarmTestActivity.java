/*
 * Runs a push-notification self-test screen. On creation it asks the server through a FuncRequest
 * to send a test push, then waits up to ten seconds for a TestPushEvent on the application event
 * bus. The server reply, the bus event and a one-second countdown on a main-thread Handler all
 * update the same views. The testDone flag lets whichever of them finishes first stop the others.
 * When the server reports no token or the countdown runs out, a button fetches a fresh Firebase
 * token and stores it in UserPrefs; for an existing user it also resends the login request.
 */
package net.valrivio.sail.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.otto.Subscribe;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.events.TestPushEvent;
import net.valrivio.sail.request.ApiRequest;
import net.valrivio.sail.request.FuncRequest;

import org.json.JSONObject;

/**
 * Acts as both Volley listeners passed to FuncRequest.execute, so the test request's reply arrives
 * here.
 */
public class AlarmTestActivity extends ToolbarActivity implements Response.Listener, Response.ErrorListener {
    private TextView titleView;
    private TextView descriptionView;
    private ProgressBar progressBar;
    private Button actionButton;
    private Handler handler;
    /**
     * Seconds left before the wait for the push counts as a timeout; set to 10 only when the
     * server accepts the request.
     */
    private int remainingSeconds;
    /**
     * Set once a push arrives or re-registration finishes. The countdown and handleTestResult
     * check it, so a late callback cannot overwrite the final screen.
     */
    private boolean testDone;

    /**
     * Final screen after a new token has been stored. It changes views, so it is posted with
     * runOnUiThread, and its button closes the activity.
     */
    private Runnable completeRunnable = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.GONE);
            descriptionView.setText("서버에 푸시 알람을 등록하였습니다.\n잠시 후 다시 테스트해보세요.");
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText("종료");
            titleView.setText("푸시 알람 테스트 완료");
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            AlarmTestActivity.this.testDone = true;
        }
    };
    /**
     * Ticks once per second. It stops if the activity is finishing or the test is done; otherwise
     * it decrements and either shows the timeout prompt or reschedules itself. Starting from 10,
     * the first tick shows 9, and the tenth tick reaches 0 and shows the prompt, about ten seconds
     * after the server reply.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) return;
            if (AlarmTestActivity.this.testDone) {
                return;
            }

            --remainingSeconds;
            if (remainingSeconds <= 0 && !AlarmTestActivity.this.testDone) {
                showRegisterPrompt(true);
                return;
            }

            AlarmTestActivity.this.descriptionView.setText("푸시 요청 성공. 푸시가 오기를 기다리는 중입니다.\n[" + remainingSeconds + "초 남음]");
            handler.postDelayed(countdownRunnable, 1000);
        }
    };

    @Override
    public void onResponse(Object response) {
        // Assumes the reply body is a JSONObject; the cast throws for any other type.
        handleTestResult((JSONObject) response);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarm_test_fragment);

        titleView = (TextView) findViewById(R.id.title);
        descriptionView = (TextView) findViewById(R.id.description);
        progressBar = (ProgressBar) findViewById(R.id.loading);
        actionButton = (Button) findViewById(R.id.button);
        actionButton.setVisibility(View.INVISIBLE);

        // Registered before the request goes out, so a push that arrives quickly still reaches
        // onGcmTestEvent; unregistered in onDestroy.
        GlobalApplication.eventBus.register(this);

        // Created on the main thread, so posted runnables run there and may touch views.
        handler = new Handler();

        this.descriptionView.setText("서버에 푸시 알람 요청중입니다.\n잠시만 기다려주세요.");
        final FuncRequest req = new FuncRequest("push_test");
        req.execute(this, this);
    }

    @Subscribe
    public void onGcmTestEvent(TestPushEvent event) {
        progressBar.setVisibility(View.GONE);
        titleView.setText("푸시 알람 테스트 완료");
        descriptionView.setText("푸시 응답을 받았습니다. 알람이 정상 동작합니다.");
        actionButton.setVisibility(View.INVISIBLE);
        testDone = true;
    }

    public void handleTestResult(JSONObject result) {
        // A push that arrived before this answer has already ended the test.
        if (testDone) return;
        // optString yields an empty string when the key is missing, so such a reply falls through
        // to the failure branch.
        String resultOk = result.optString("result");
        if ("ok".equals(resultOk)) {
            this.testDone = false;
            remainingSeconds = 10;
            descriptionView.setText("푸시 요청 성공. 푸시가 오기를 기다리는 중입니다.\n[" + remainingSeconds + "초 남음]");
            handler.postDelayed(countdownRunnable, 1000);
        } else if ("no gcm".equals(resultOk)) {
            // The server has no push token for this user, so registration is offered at once
            // without waiting.
            showRegisterPrompt(false);
        } else {
            progressBar.setVisibility(View.GONE);
            titleView.setText("푸시 알람 테스트 실패");
            this.descriptionView.setText("테스트에 실패했습니다.\n나중에 다시 시도해주세요.\n[돛단배 서버 요청 실패]");
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        titleView.setText("푸시 알람 테스트 실패");
        this.descriptionView.setText("테스트에 실패했습니다.\n나중에 다시 시도해주세요.\n[돛단배 서버 요청 실패]");
    }

    /**
     * Shared by the timeout path (true) and the no-token reply (false); only the message differs,
     * and both show the device SDK level.
     */
    private void showRegisterPrompt(boolean timeout) {
        progressBar.setVisibility(View.GONE);
        if (timeout) {
            descriptionView.setText("타임아웃! 푸시 알람을 받지 못했습니다.\n아래 버튼을 눌러 알람을 새롭게 등록해주세요. (OS버전: " + Build.VERSION.SDK_INT + ")");
        } else {
            descriptionView.setText("서버쪽에 푸시 토큰이 등록되어있지 않습니다.\n아래 버튼을 눌러 알람을 새롭게 등록해주세요. (OS버전: " + Build.VERSION.SDK_INT + ")");
        }
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText("푸시 알람 등록");
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 구글서비스 가용성 검사
                int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AlarmTestActivity.this);
                if (statusCode != ConnectionResult.SUCCESS) {
                    if (GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
                        Dialog googleDialog = GooglePlayServicesUtil.getErrorDialog(statusCode, AlarmTestActivity.this, 0);
                        googleDialog.show();
                    } else {
                        Toaster.showDialog(null, "이 기기는 푸시를 지원하지 않습니다.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                    }
                    return;
                }
                // 구글서비스 가용성 OK
                progressBar.setVisibility(View.VISIBLE);
                descriptionView.setText("알람 등록 중.....");

                // getInstanceId is itself asynchronous, so this thread only starts the request.
                // The completion listener is added without an executor, so it runs on the main
                // thread, where the dialogs below can be shown.
                new Thread() {
                    @Override
                    public void run() {
                        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> handleTokenResult(task));
                    }

                    private void handleTokenResult(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            // On failure, the dialog's button closes the activity instead of
                            // retrying.
                            Toaster.showDialog(null, "푸시 토큰을 받아오지 못했습니다. ㅠ_ㅠ", this::finishAfterFailure);
                            return;
                        }

                        String token = task.getResult().getToken();
                        Logger2.log("fcm token => " + (TextUtils.isEmpty(token) ? "(empty)" : "(received)"));
                        if (TextUtils.isEmpty(token)) {
                            Toaster.showDialog(null, "푸시 토큰을 받아오지 못했습니다.", this::finishAfterEmptyToken);
                            return;
                        }

                        // Kept both in stored preferences and on the in-memory user, so later
                        // requests see the new token.
                        UserPrefs.getInstance().setFcm(token);
                        UserPrefs.getInstance().getUser().fcm = token;

                        if (UserPrefs.getInstance().getUser().isExist) {
                            // Send to server
                            new ApiRequest().withLogin().execute(null, null);
                        }

                        // Shows the completion screen whether or not the login request was sent.
                        runOnUiThread(completeRunnable);
                    }

                    private void finishAfterFailure(DialogInterface d, int w) {
                        finish();
                    }

                    private void finishAfterEmptyToken(DialogInterface d, int w) {
                        finish();
                    }
                }.start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        GlobalApplication.eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    protected String getScreenPath() {
        // Fixed path identifying this screen to the base class.
        return "/push_test";
    }
}
