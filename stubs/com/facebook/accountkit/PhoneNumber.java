// Stand-in for Facebook Account Kit's PhoneNumber (com.facebook.accountkit.PhoneNumber).
package com.facebook.accountkit;

public final class PhoneNumber {
    private final String number;

    PhoneNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() { return number; }
}
