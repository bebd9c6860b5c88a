// Stand-in for the Facebook SDK's AccessToken (com.facebook.AccessToken).
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public String getUserId() { return userId; }

    /**
     * Prints the raw token; the Facebook SDK by default prints ACCESS_TOKEN_REMOVED in its place.
     */
    @Override
    public String toString() { return "{AccessToken token:" + token + "}"; }
}
