// Stand-in for the Facebook SDK's LoginButton (com.facebook.login.widget.LoginButton): a tap logs in
// with the profile supplied to FacebookSdk.setSignInProfile, or cancels when there is none.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Date;
import java.util.List;

public class LoginButton extends Button {
    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The permissions are ignored here; the SDK asks for them at login.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    /**
     * Ignores callbackManager and answers on the tap itself, where the SDK opens a login screen
     * and answers through onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        setOnClickListener(v -> {
            JSONObject me = FacebookSdk.getSignInProfile();
            if (me == null) {
                callback.onCancel();
                return;
            }
            AccessToken token = new AccessToken("EAA" + Integer.toHexString(me.optString("id").hashCode()), me.optString("id"),
                    new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        });
    }
}
