// Stand-in for Facebook Account Kit's AccountKitConfiguration (com.facebook.accountkit.ui).
package com.facebook.accountkit.ui;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountKitConfiguration implements Parcelable {
    private final LoginType loginType;
    private final AccountKitActivity.ResponseType responseType;

    private AccountKitConfiguration(LoginType loginType, AccountKitActivity.ResponseType responseType) {
        this.loginType = loginType;
        this.responseType = responseType;
    }

    /**
     * This builder takes only the login type and the response type and builds from those two.
     * Account Kit's own builder also has setters for further options, such as a default country
     * code or an initial phone number; none of those exist in this stub.
     */
    public static class AccountKitConfigurationBuilder {
        private final LoginType loginType;
        private final AccountKitActivity.ResponseType responseType;

        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
            this.loginType = loginType;
            this.responseType = responseType;
        }

        public AccountKitConfiguration build() { return new AccountKitConfiguration(loginType, responseType); }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(loginType.name());
        dest.writeString(responseType.name());
    }

    public static final Creator<AccountKitConfiguration> CREATOR = new Creator<AccountKitConfiguration>() {
        @Override
        public AccountKitConfiguration createFromParcel(Parcel in) {
            return new AccountKitConfiguration(LoginType.valueOf(in.readString()),
                    AccountKitActivity.ResponseType.valueOf(in.readString()));
        }

        @Override
        public AccountKitConfiguration[] newArray(int size) { return new AccountKitConfiguration[size]; }
    };
}
