/*
 * Holds account fields read from a server JSON object. decode returns null for null input,
 * defaults is_man to true and leaves isExist false. isKorean is true only when locale is exactly
 * "ko".
 */
package net.valrivio.sail.data;

import org.json.JSONObject;

public class User {
    public String secret;
    public int year;
    public String fcm; // firebase token
    public long last_request;
    public boolean is_man;
    public String email;
    public String locale;
    public String area;

    public boolean isExist;

    public boolean isKorean() {
        return "ko".equals(locale);
    }

    public static User decode(JSONObject json) {
        if (json == null) return null;

        User user = new User();
        user.fcm = json.optString("fcm");
        user.last_request = json.optLong("last_request");
        user.is_man = json.optBoolean("is_man", true);
        user.secret = json.optString("secret");
        user.email = json.optString("email");
        user.area = json.optString("area");
        user.locale = json.optString("locale");
        user.year = json.optInt("year");

        return user;
    }
}
