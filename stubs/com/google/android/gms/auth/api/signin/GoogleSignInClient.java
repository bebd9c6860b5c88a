// Stand-in for Google Sign-In's GoogleSignInClient (com.google.android.gms.auth.api.signin).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /**
     * Signs out at once; the real task finishes later.
     */
    public Task<Void> signOut() {
        synchronized (GoogleSignIn.class) {
            GoogleSignIn.lastSignedIn = null;
        }
        return Tasks.forResult(null);
    }
}
