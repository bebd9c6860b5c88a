/*
 * Runs the entry screen for one-to-one chat matching. It asks the server for the user's match
 * status and shows a loading, intro or waiting view to match, then hands off to ChatRoomActivity
 * once a room exists. A tap on the main button first checks whether phone verification is needed.
 * If it is, the user goes through one of two phone login flows; if not, a room request is sent
 * after a two-second delay. While waiting, status is polled every three seconds, and it is also
 * refreshed on bus events and on resume. UserPrefs holds the shared flags: room presence,
 * preferred partner gender and verified phone.
 */
package net.valrivio.sail.onechat.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.otto.Subscribe;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Arrays;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.activity.BaseActivity;
import net.valrivio.sail.ad.AdBannerView;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.events.GcmChangedEvent;
import net.valrivio.sail.events.OneChatPushEvent;
import net.valrivio.sail.request.UpdatePhoneRequest;
import net.valrivio.sail.ui.FcmRegistration;
import net.valrivio.sail.ui.NetworkUtil;
import net.valrivio.sail.onechat.api.FindRoomRequest;
import net.valrivio.sail.onechat.api.GetStatusRequest;

import org.json.JSONObject;

public class IntroActivity extends BaseActivity {
    @BindView(R.id.loading)
    ProgressBar loading;

    @BindView(R.id.refresh)
    Button refreshButton;

    @BindView(R.id.v_waiting_status)
    View waitView;

    @BindView(R.id.v_none_status)
    View introView;

    @BindView(R.id.tv_gender)
    TextView genderView;

    // Alternates between Account Kit and FirebaseUI phone login
    private static int loginToggle = (int) (Math.random() * 10);

    private AdBannerView adBanner;

    @Override
    protected String getScreenPath() {
        return "/one_chatting_intro";
    }

    /**
     * Skips straight to the chat room only when both the stored room flag is set and the stored
     * chat id is positive; otherwise it opens this screen. CLEAR_TOP removes activities stacked
     * above an existing instance.
     */
    public static Intent getEntryIntent() {
        if (UserPrefs.getInstance().hasOcRoom() && UserPrefs.getInstance().getOcId() > 0) {
            return new Intent(GlobalApplication.appContext, ChatRoomActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return new Intent(GlobalApplication.appContext, IntroActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onechat_intro);
        // Binding must follow setContentView, because the bound fields are looked up in the
        // inflated layout and a missing view fails the bind.
        ButterKnife.bind(this);

        // The banner is kept in a field so onDestroy can remove its ad view.
        adBanner = new AdBannerView(findViewById(R.id.ad_frame));

        // Resets the room flag on every arrival here. Only enterChatRoom sets it back to true, so
        // getEntryIntent routes to the chat room only after a confirmed match.
        UserPrefs.getInstance().setHasOcRoom(false);

        // Registering here and unregistering in onDestroy keeps the @Subscribe handlers live for
        // the whole lifetime, including while paused.
        GlobalApplication.eventBus.register(this);
        FcmRegistration.ensureRegistered(this);

        handleStartNewIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the launch intent, and both
        // handleStartNewIntent and onResume read the start_new extra from it.
        setIntent(intent);
        handleStartNewIntent();
    }

    private void handleStartNewIntent() {
        // With the start_new extra, the match request starts as if the main button were tapped,
        // and the spinner is hidden because the waiting view takes its place.
        if (getIntent().getBooleanExtra("start_new", false)) {
            onClickButton(findViewById(R.id.button));
            loading.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onGcmChangedEvent(GcmChangedEvent event) {
        refresh();
    }

    @Subscribe
    public void onOneChatPushEvent(OneChatPushEvent event) {
        // Hiding the waiting view first makes refresh reset the panels and show the spinner, since
        // refresh only does that when waitView is not visible.
        waitView.setVisibility(View.GONE);
        refresh();
    }

    @Override
    protected void onDestroy() {
        GlobalApplication.eventBus.unregister(this);
        adBanner.removeAdView();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In the start_new case a match request is already running, so the status poll and the
        // gender label update are skipped and only the refresh button is hidden.
        if (getIntent().getBooleanExtra("start_new", false)) {
            refreshButton.setVisibility(View.GONE);
        } else {
            refresh();
            updateGenderText();
        }
    }

    @OnClick(R.id.tv_gender)
    public void onGenderClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("상대방 성별");
        // The tapped item's index (0, 1 or 2) is stored as is; updateGenderText maps the same
        // indices back to labels.
        builder.setItems(new String[]{"여성", "남성", "랜덤"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                UserPrefs.getInstance().setOcFavorGender(i);
                updateGenderText();
            }
        });
        builder.show();
    }

    private void updateGenderText() {
        // Any stored value other than 0, 1 or 2 leaves the label unchanged.
        switch (UserPrefs.getInstance().getOcFavorGender()) {
            case 0:
                genderView.setText("상대방 성별: 여성");
                break;
            case 1:
                genderView.setText("상대방 성별: 남성");
                break;
            case 2:
                genderView.setText("상대방 성별: 랜덤");
                break;
        }
    }

    public boolean needsPhoneAuth() {
        // No verification needed when connected off a mobile network or once the phone is verified
        if (NetworkUtil.isNetworkAvailable(GlobalApplication.appContext) && ! NetworkUtil.isMobileNetwork(GlobalApplication.appContext))
            return false;

        // Reached when there is no network or the network is mobile; then only a stored
        // verification lets the user skip phone login.
        return ! UserPrefs.getInstance().isPhoneVerified();
    }

    @OnClick(R.id.button)
    public void onClickButton(final View clicked) {
        // After a successful login, onPhoneVerified calls onClickButton again, so the match flow
        // resumes without a second tap.
        if (needsPhoneAuth()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("폰번호 인증하기");
            dialog.setMessage("실시간 채팅 기능을 이용하기 위해서는 폰번호 인증이 필요합니다.");
            dialog.setPositiveButton("인증하기", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    startPhoneLogin();
                }
            });
            dialog.show();
            return;
        }

        // The button stays disabled while a request is pending. Every failure path below
        // re-enables it and restores the intro view.
        clicked.setEnabled(false);
        introView.setVisibility(View.GONE);
        waitView.setVisibility(View.VISIBLE);
        // The room request is sent 2000 ms after the tap, while the waiting view is already shown.
        GlobalApplication.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FindRoomRequest request = new FindRoomRequest();
                request.execute(new Response.Listener() {

                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        // The response can arrive after the activity has finished, and touching
                        // its views then would be pointless.
                        if (isFinishing())
                            return;

                        // An "ok" result with room_id means an immediate match. An "ok" result
                        // without it hands over to the status poll, which keeps the waiting view
                        // and schedules retries.
                        if ("ok".equals(response.optString("result"))) {
                            if (response.has("room_id")) {
                                enterChatRoom();

                            } else {
                                refresh();
                            }

                        } else {
                            // A server message is shown in a dialog. Without one, the UI is reset
                            // and the status is polled again.
                            if (response.has("message")) {
                                introView.setVisibility(View.VISIBLE);
                                waitView.setVisibility(View.GONE);
                                clicked.setEnabled(true);
                                Toaster.showDialog(null, response.optString("message"), null);

                            } else {
                                introView.setVisibility(View.VISIBLE);
                                waitView.setVisibility(View.GONE);
                                clicked.setEnabled(true);

                                refresh();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        introView.setVisibility(View.VISIBLE);
                        waitView.setVisibility(View.GONE);
                        clicked.setEnabled(true);

                        Toaster.showDialog(null, "서버와 통신하지 못했습니다. 다시 시도해주세요.", null);
                    }
                });
            }
        }, 2000);
    }

    private void enterChatRoom() {
        // Cancels any queued poll so it cannot fire after leaving. finish() removes this screen so
        // back does not return to it.
        GlobalApplication.mainHandler.removeCallbacks(retryRunnable);
        UserPrefs.getInstance().setHasOcRoom(true);
        startActivity(ChatRoomActivity.newIntent());
        finish();
    }

    private void showWaitingStatus() {
        waitView.setVisibility(View.VISIBLE);
        // Each "waiting" status schedules exactly one more refresh 3000 ms later. The loop ends
        // when the status changes, when a poll fails, when enterChatRoom removes the callback, or
        // when retryRunnable sees the activity finishing.
        GlobalApplication.mainHandler.postDelayed(retryRunnable, 3000);
    }

    private void showIntroStatus() {
        introView.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.refresh)
    public void refresh() {
        refreshButton.setVisibility(View.GONE);
        // When the waiting view is already up, the poll runs silently behind it; otherwise both
        // panels are hidden in favour of the spinner.
        if (waitView.getVisibility() != View.VISIBLE) {
            this.introView.setVisibility(View.GONE);
            this.waitView.setVisibility(View.GONE);
            this.loading.setVisibility(View.VISIBLE);
        }

        GetStatusRequest request = new GetStatusRequest();
        request.execute(new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                loading.setVisibility(View.GONE);
                String status = response.optString("status");

                // "room" enters the chat, "waiting" keeps polling, and any other or missing status
                // shows the intro.
                if ("room".equals(status)) {
                    enterChatRoom();

                } else if ("waiting".equals(status)) {
                    showWaitingStatus();

                } else {
                    waitView.setVisibility(View.GONE);
                    showIntroStatus();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No retry is scheduled on error, so the polling loop stops and the refresh button
                // is offered for a manual retry.
                waitView.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                Toaster.show("서버와 통신하지 못했습니다. 다시 시도해주세요.");
            }
        });
    }

    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops a delayed poll that outlives the activity.
            if (isFinishing())
                return;

            refresh();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match startPhoneLogin: 2 is the FirebaseUI flow and 3 is Account Kit. A
        // code-2 result with no user or no phone number falls through to super.
        if (requestCode == 2) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                String phoneNumber = user.getPhoneNumber();
                if (phoneNumber != null) {
                    onPhoneVerified(phoneNumber);
                    return;
                }
            }

        } else if (requestCode == 3) {
            // The checks run in order: an error shows a dialog, a cancel returns silently, a
            // missing token shows a failure message, and only then is the account fetched.
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            if (loginResult.getError() != null) {
                Toaster.showDialog("Error", loginResult.getError().getErrorType().getMessage(), null);
                return;
            }
            else if (loginResult.wasCancelled()) {
                return;
            }
            else if (loginResult.getAccessToken() == null) {
                Toaster.showDialog("Error", "인증하지 못했습니다.", null);
                return;
            }
            else {
                // The phone number arrives asynchronously, and onPhoneVerified runs only if the
                // account has one.
                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(Account account) {
                        PhoneNumber n = account.getPhoneNumber();
                        if (n != null) {
                            String phoneNumber = n.toString();
                            onPhoneVerified(phoneNumber);
                        }
                    }

                    @Override
                    public void onError(AccountKitError accountKitError) {
                        Toaster.showDialog("Error", accountKitError.getUserFacingMessage(), null);
                    }
                });
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startPhoneLogin() {
        // The counter is incremented before the parity check, and it is static, so the flow
        // alternates across instances within the process. For example, a starting value of 4
        // becomes 5 on the first call (FirebaseUI, code 2) and 6 on the next (Account Kit, code
        // 3).
        loginToggle++;
        if (loginToggle % 2 == 0) {
            Intent intent = new Intent(this, AccountKitActivity.class);
            AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                    new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
            intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
            startActivityForResult(intent, 3);
        } else {
            startActivityForResult(
                    AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(Arrays.asList(
                            new AuthUI.IdpConfig.Builder("phone").build()
                    )).build(),
                    2);
        }
    }

    private void onPhoneVerified(final String phoneNumber) {
        UpdatePhoneRequest request = new UpdatePhoneRequest(phoneNumber);

        // The update is sent with null listeners, so its outcome is ignored. The phone is stored
        // as verified locally either way.
        request.execute(null, null);

        UserPrefs.getInstance().setVerifiedPhone(phoneNumber);

        // Retries the main button tap so the room request follows verification directly.
        onClickButton(findViewById(R.id.button));

        Toaster.show("인증되었습니다.");
    }

}
