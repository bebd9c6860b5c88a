// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignIn): the sign-in
// returns the account a test supplies with setSignInEmail, else it is cancelled.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static String signInEmail;
    static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    /** The account email the next sign-in returns (null: the sign-in is cancelled). */
    public static synchronized void setSignInEmail(String email) {
        signInEmail = email;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (signInEmail == null) return Tasks.forException(new ApiException(12501)); // SIGN_IN_CANCELLED
        lastSignedIn = new GoogleSignInAccount(signInEmail);
        return Tasks.forResult(lastSignedIn);
    }
}
