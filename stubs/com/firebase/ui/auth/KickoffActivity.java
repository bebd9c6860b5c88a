// Stand-in for FirebaseUI Auth's sign-in screen (com.firebase.ui.auth.KickoffActivity), which the
// AuthUI stand-in's sign-in intent starts: it shows nothing and returns at once, RESULT_OK when the
// FirebaseAuth stand-in has a signed-in user (FirebaseAuth.setSignInPhoneNumber), else RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

public class KickoffActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(FirebaseAuth.getInstance().getCurrentUser() == null ? RESULT_CANCELED : RESULT_OK);
        finish();
    }
}
