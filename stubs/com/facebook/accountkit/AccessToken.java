// Stand-in for Facebook Account Kit's AccessToken (com.facebook.accountkit.AccessToken).
package com.facebook.accountkit;

public final class AccessToken {
    private final String token;

    AccessToken(String token) {
        this.token = token;
    }

    public String getToken() { return token; }
}
