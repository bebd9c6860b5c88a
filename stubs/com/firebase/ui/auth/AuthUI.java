// Stand-in for FirebaseUI Auth (com.firebase.ui.auth.AuthUI): builds the sign-in intent, which the
// stand-in KickoffActivity answers (declared in the manifest for this intent's action); the signed-in
// user then comes from the FirebaseAuth stand-in.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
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
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static final class Builder {
            private final String providerId;

            public Builder(String providerId) {
                this.providerId = providerId;
            }

            public IdpConfig build() { return new IdpConfig(providerId); }
        }
    }

    public final class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig c : idpConfigs) providers.add(c.providerId);
            return this;
        }

        public Intent build() {
            return new Intent("com.firebase.ui.auth.SIGN_IN").putStringArrayListExtra("providers", providers);
        }
    }
}
