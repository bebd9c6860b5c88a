/*
 * Sends a named func to "/request" together with the device id. For "my_info", execute() wraps the
 * callback so that the returned user and profile fields are saved to UserPrefs after the caller
 * has seen the response.
 */
package net.valrivio.sail.request;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.config.UserPrefs;

import org.json.JSONObject;

public class FuncRequest extends PathRequest {
    private String func;

    public FuncRequest(String func) {
        this.func = func;
        putParam("func", func);
        // A null device id leaves udid out, since putParam() removes on null.
        putParam("udid", ApiRequest.deviceId());
    }

    @Override
    public void execute(com.android.volley.Response.Listener<JSONObject> callback, com.android.volley.Response.ErrorListener errorListener) {
        if ("my_info".equals(func)) {
            super.execute(new UserInfoCallback(callback), errorListener);
        } else {
            super.execute(callback, errorListener);
        }
    }

    private static class UserInfoCallback implements com.android.volley.Response.Listener<JSONObject> {
        private UserInfoCallback(com.android.volley.Response.Listener<JSONObject> callback) {
            this.callback = callback;
        }

        private com.android.volley.Response.Listener<JSONObject> callback;


        /**
         * The caller's callback runs first, so code inside it still reads the old UserPrefs
         * values.
         */
        @Override
        public void onResponse(JSONObject response) {
            handleResponse(response);
        }

        public void handleResponse(JSONObject response) {

            if(callback != null) {
                callback.onResponse(response);
            }


            String result = response.optString("result");
            // Anything other than "ok" updates nothing.
            if(!"ok".equals(result)) return;

            JSONObject user = response.optJSONObject("user");

            UserPrefs.getInstance().setUserId(user.optLong("_id"));
            UserPrefs.getInstance().setPhotoEnabledUntil(user.optLong("photo_enabled"));
            GlobalApplication.setMuteUntil(user.optLong("blocked_time"));

            JSONObject profile = response.optJSONObject("profile");
            // Without a profile object, no_bottom_ad and jury keep their stored values.
            if (profile == null) return;
            UserPrefs.getInstance().setNoBottomAd(profile.optLong("no_bottom_ad"));
            // A missing jury key stores -1.
            UserPrefs.getInstance().setJury(profile.optLong("jury", -1));
        }
    }

    @Override
    protected String getPath() {
        return "/request";
    }
}
