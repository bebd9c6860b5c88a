// Stand-in for Facebook Account Kit (com.facebook.accountkit.AccountKit): the phone login yields the
// number a test supplies with setSignInPhoneNumber, else it is cancelled.
package com.facebook.accountkit;

import android.os.Handler;
import android.os.Looper;

public final class AccountKit {
    private static String phoneNumber;
    private static AccessToken currentAccessToken;

    private AccountKit() {
    }

    /** The phone number (e.g. "+821012345678") the next phone login yields; null: login is cancelled. */
    public static synchronized void setSignInPhoneNumber(String phone) {
        phoneNumber = phone;
    }

    /** Runs the login the stand-in AccountKitActivity shows: the new token, or null when cancelled. */
    public static synchronized AccessToken logIn() {
        currentAccessToken = phoneNumber == null ? null : new AccessToken("AK" + Integer.toHexString(phoneNumber.hashCode()));
        return currentAccessToken;
    }

    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        final String phone;
        synchronized (AccountKit.class) {
            phone = currentAccessToken == null ? null : phoneNumber;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (phone != null) callback.onSuccess(new Account(new PhoneNumber(phone)));
            else callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED, "Please log in again."));
        });
    }
}
