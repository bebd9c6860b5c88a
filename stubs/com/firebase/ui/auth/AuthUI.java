// Stand-in for FirebaseUI Auth (com.firebase.ui.auth.AuthUI): builds the sign-in intent, which the
// stand-in KickoffActivity answers (declared in the manifest for this intent's action); the signed-in
// user then comes from the FirebaseAuth stand-in.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {
    private static final AuthUI instance = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static final class IdpConfig {
        private IdpConfig() {
        }

        public static final class Builder {
            public Builder(String providerId) {
            }

            public IdpConfig build() { return new IdpConfig(); }
        }
    }

    public final class SignInIntentBuilder {
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        public Intent build() {
            return new Intent("com.firebase.ui.auth.SIGN_IN");
        }
    }
}
