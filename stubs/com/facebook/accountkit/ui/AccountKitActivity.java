// Stand-in for Facebook Account Kit's login screen (com.facebook.accountkit.ui.AccountKitActivity):
// it shows nothing and returns at once the login of AccountKit.logIn (cancelled when no number is set).
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        CODE, TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccessToken token = AccountKit.logIn();
        setResult(token == null ? RESULT_CANCELED : RESULT_OK,
                new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult(token)));
        finish();
    }
}
