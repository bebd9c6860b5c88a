// Stand-in for Facebook Account Kit's AccountKitLoginResult (com.facebook.accountkit): the result the
// stand-in AccountKitActivity returns under RESULT_KEY.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountKitLoginResult implements Parcelable {
    public static final String RESULT_KEY = "account_kit_log_in_result";

    private final String token;

    public AccountKitLoginResult(AccessToken accessToken) {
        this.token = accessToken == null ? null : accessToken.getToken();
    }

    public AccessToken getAccessToken() { return token == null ? null : new AccessToken(token); }

    /**
     * Always null here, so a failed login shows only as cancelled, whereas Account Kit returns the
     * error.
     */
    public AccountKitError getError() { return null; }

    public boolean wasCancelled() { return token == null; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeString(token); }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            String token = in.readString();
            return new AccountKitLoginResult(token == null ? null : new AccessToken(token));
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) { return new AccountKitLoginResult[size]; }
    };
}
