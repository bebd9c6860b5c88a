/*
 * Signs the user in with Facebook and hands the profile to RegisterActivity. onCreate reuses a
 * cached, unexpired access token if there is one; otherwise it shows a notice and wires the login
 * button, whose result reaches loginCallback through onActivityResult and callbackManager. Both
 * paths end in fetchProfile, which requests the user's Graph profile, stores the JSON in UserPrefs
 * and starts RegisterActivity with the id, birth year, gender and verified email before finishing.
 * Cancelling or failing the login shows a dialog whose button closes the screen.
 */
package net.valrivio.sail.activity.register;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.igaworks.IgawCommon;

import java.util.Arrays;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.BaseActivity;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.NoticeDialog;

import org.json.JSONObject;

public class FacebookActivity extends BaseActivity {

    private LoginButton loginButton;
    private CallbackManager callbackManager;

    /**
     * On success the token goes straight to fetchProfile; cancel and error each show a dialog and
     * finish the activity when it is dismissed.
     */
    FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            handleLoginResult(loginResult);
        }

        @Override
        public void onCancel() {
            Toaster.showDialog(null, "페이스북 연동을 하지 않으면 사용할 수 없습니다 ㅠ_ㅠ\n\n페이스북 연동 이유는" +
                    " 이메일 계정 확인과 생일 확인뿐이며 어떠한 글도 타임라인에 남기지 않습니다.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        @Override
        public void onError(FacebookException exception) {
            Toaster.showDialog(null, "페이스북 연동 실패\n\n" + exception.toString(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        void handleLoginResult(LoginResult loginResult) {
            AccessToken accessToken = loginResult.getAccessToken();
            fetchProfile(accessToken);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised and the callback manager created before the layout holding the
        // LoginButton is inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.facebook_login);

        loginButton = (LoginButton) findViewById(R.id.login_button);
        if (hasValidToken()) {
            fetchProfile(AccessToken.getCurrentAccessToken());
        } else {
            NoticeDialog.show(this);
            // Permissions and the callback are set only on the login path; with a valid token,
            // fetchProfile hides the button right away.
            loginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
            loginButton.registerCallback(callbackManager, loginCallback);
        }
    }

    /**
     * A token counts only if one is cached and not expired; an expired token sends the user
     * through login again.
     */
    private boolean hasValidToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }

    private void fetchProfile(AccessToken accessToken) {
        // Swaps the login button for a spinner while the Graph request runs.
        loginButton.setVisibility(View.GONE);
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);

        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // The response can arrive after the activity has started finishing; it is
                        // then ignored so a closing screen does not start RegisterActivity.
                        if (isFinishing()) return;
                        Logger2.log("facebook: " + object);

                        if (object != null) {
                            UserPrefs.getInstance().setFbObject(object);
                            Intent intent = new Intent(FacebookActivity.this, RegisterActivity.class);
                            intent.putExtra("facebook_id", object.optString("id"));
                            String birthday = object.optString("birthday");
                            // optString returns an empty string when birthday is absent, so this
                            // check always passes and neither length matches. Example:
                            // "03/15/1992" has length 10 and passes "1992".
                            if (birthday != null) {
                                // MM/DD/YYYY keeps only the year; a bare year is passed as is
                                if (birthday.length() == 10) {
                                    intent.putExtra("facebook_birth", birthday.substring(6));
                                } else if (birthday.length() == 4) {
                                    intent.putExtra("facebook_birth", birthday);
                                }
                            }
                            // Any gender other than male or female adds no extra, so
                            // RegisterActivity gets no value for it.
                            if ("male".equals(object.optString("gender"))) {
                                intent.putExtra("facebook_is_man", true);
                            } else if ("female".equals(object.optString("gender"))) {
                                intent.putExtra("facebook_is_man", false);
                            }
                            String verified_email = object.optString("email", "");
                            boolean verified = object.optBoolean("verified", false);
                            // The email is passed only when present and the profile's verified
                            // flag is true; the flag defaults to false when missing.
                            if (!TextUtils.isEmpty(verified_email) && verified) {
                                intent.putExtra("facebook_email", verified_email);
                            }
                            startActivity(intent);
                            finish();
                        } else {
                            // A null profile shows the Graph error briefly and closes the screen.
                            Toaster.show("에러가 발생하여 연동할 수 없습니다: " + response.getError(), Toast.LENGTH_SHORT);
                            finish();
                        }
                    }
                }
        );
        Bundle parameters = new Bundle();
        // Fields requested for the me request; fetchProfile reads id, birthday, gender, email and
        // verified from the result.
        parameters.putString("fields", "id,name,link,gender,birthday,email,age_range,verified");
        request.setParameters(parameters);
        request.executeAsync();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to callbackManager is what delivers the login button's result to
        // loginCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // IgawCommon session start and end are paired with resume and pause.
        IgawCommon.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        IgawCommon.endSession();
    }

    @Override
    protected String getScreenPath() {
        return "/facebook";
    }
}
