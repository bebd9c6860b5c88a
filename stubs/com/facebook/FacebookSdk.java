// Stand-in for the Facebook SDK entry point (com.facebook.FacebookSdk): the login returns the profile
// a test supplies with setSignInProfile, else it is cancelled.
package com.facebook;

import android.content.Context;

import org.json.JSONObject;

public final class FacebookSdk {
    private static JSONObject profile;

    private FacebookSdk() {
    }

    /** The Graph "me" profile (id, birthday, gender, email, verified, ...) a login yields; null: login is cancelled. */
    public static synchronized void setSignInProfile(JSONObject me) {
        profile = me;
    }

    public static synchronized JSONObject getSignInProfile() {
        return profile;
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
