// Stand-in for Facebook Account Kit's Account (com.facebook.accountkit.Account).
package com.facebook.accountkit;

public final class Account {
    private final PhoneNumber phoneNumber;

    Account(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public PhoneNumber getPhoneNumber() { return phoneNumber; }
}
