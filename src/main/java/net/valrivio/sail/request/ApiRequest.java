/*
 * Registers or refreshes the stored user with the server by POSTing to /register. Before sending,
 * onBeforeExecute adds parameters built from UserPrefs and device identifiers, after JsonRequest
 * has set its encrypted headers. For login calls the JSON blob of build and telephony details is
 * sent at most hourly; other calls always send it. A request marked withLogin is sent only when a
 * stored user exists; otherwise the listener gets a local "no user" result. On an "ok" reply,
 * processResponse saves the server user id, mute and photo deadlines and ad events into shared
 * preferences.
 */
package net.valrivio.sail.request;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.data.User;
import net.valrivio.sail.config.AdPreferences;
import net.valrivio.sail.config.SpamWordPrefs;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.FileUploader;
import net.valrivio.sail.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts user info.
 */
public class ApiRequest extends PathRequest {

    /**
     * Set by withLogin. It changes execute (no send without a user), buildParams (throttled device
     * blob) and processResponse (no log upload).
     */
    private boolean loginCall = false;

    /**
     * Declared public here; like PathRequest, it just hands the parsed body to processResponse.
     */
    @Override
    public JSONObject parseResponse(JSONObject jsonObject) {
        return processResponse(jsonObject);
    }

    /**
     * Returns the telephony device id when available, else the ANDROID_ID setting, else null. Any
     * exception from the first attempt, such as a missing permission or a null TelephonyManager,
     * is swallowed so the fallback still runs.
     */
    public static String deviceId() {
        final Context context = GlobalApplication.appContext;

        String uniqueId = null;
        try {
            final TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            uniqueId = tm.getDeviceId();
            if (uniqueId != null) {
                return uniqueId;
            }
        } catch (Exception ex) {
        }

        try {
            // Reached when getDeviceId returned null or threw; a failure here is logged and null
            // is returned.
            uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Logger2.log("Secure.ANDROID_ID = " + uniqueId);
        } catch (Throwable ex) {
            Logger2.logError(ex);
        }

        return uniqueId;
    }

    /**
     * Marks this request as a login: it sends login=true, sets loginCall and returns this for
     * chaining, so call it before execute.
     */
    public ApiRequest withLogin() {
        putParam("login", true);
        loginCall = true;
        return this;
    }
    
    @Override
    protected void onBeforeExecute() throws IOException, JSONException {
        // Runs first so JsonRequest's headers are in place before the user parameters are added.
        super.onBeforeExecute();

        for (Pair<String, String> p : buildParams()) {
            putParam(p.first, p.second);
        }
        
        // The stored user id is sent back as current_id only when UserPrefs flags a fatal error.
        if (UserPrefs.getInstance().isFatalError()) {
            putParam("current_id", UserPrefs.getInstance().getUserId());
        }
    }

    @Override
    public void execute(com.android.volley.Response.Listener<JSONObject> listener, com.android.volley.Response.ErrorListener errorListener) {
        // For a login call with no stored user, no network request is made: the listener, if any,
        // gets a locally built result of "no user" and the error listener is never called.
        if (loginCall) {
            if (UserPrefs.getInstance().getUser().isExist) {
                super.execute(listener, errorListener);
            } else {
                if (listener != null) {
                    listener.onResponse(JsonUtils.buildJson("result", "no user"));
                }
            }
        } else {
            super.execute(listener, errorListener);
        }
    }

    @Override
    public JSONObject processResponse(JSONObject resp) {
        // Only an "ok" result changes local state; any other result is passed back untouched.
        String result = resp.optString("result");
        if ("ok".equals(result)) {
            // optLong yields 0 for a missing field, so an ok reply without _id, blocked_time or
            // photo_time stores 0 for that value; missing event objects likewise store null.
            long userId = resp.optLong("_id");
            com.crashlytics.android.Crashlytics.setUserIdentifier(Long.toString(userId));
            UserPrefs.getInstance().setUserId(userId);

            long blockedTime = resp.optLong("blocked_time");
            GlobalApplication.setMuteUntil(blockedTime);

            long photoTime = resp.optLong("photo_time");
            UserPrefs.getInstance().setPhotoEnabledUntil(photoTime);

            JSONObject event = resp.optJSONObject("event");
            AdPreferences.getInstance().setEvent(event);

            JSONObject cpiEvent = resp.optJSONObject("cpi_event");
            AdPreferences.getInstance().setCpiEvent(cpiEvent);

            // Login calls skip the log upload; every other ok registration triggers it.
            if (!loginCall) {
                FileUploader.uploadLog();
            }
        }
        return resp;
    }

    /**
     * Builds the ordered key/value list added to the request. Optional user fields (devregid,
     * email, year, locale, area) are left out when null, empty or non-positive, while is_man,
     * skip_new_ship and version are always sent.
     */
    private ArrayList<Pair<String, String>> buildParams() {
        User user = UserPrefs.getInstance().getUser();
        final Context context = GlobalApplication.appContext;

        ArrayList<Pair<String, String>> kv = new ArrayList<>();
        if (user.fcm != null) {
            kv.add(new Pair<>("devregid", user.fcm));
        }

        kv.add(new Pair<>("is_man", "" + user.is_man));

        if (user.email != null && user.email.length() > 0) {
            kv.add(new Pair<>("email", user.email));
        }

        if (user.year > 0) {
            kv.add(new Pair<>("year", "" + user.year));
        }

        if (user.locale != null && user.locale.length() > 0) {
            kv.add(new Pair<>("locale", user.locale));
        }

        Logger2.log("user area = " + user.area);
        if (user.area != null) {
            kv.add(new Pair<>("area", user.area));
        }

        boolean skipShipmate = UserPrefs.getInstance().isSkipNewShip();
        kv.add(new Pair<>("skip_new_ship", "" + skipShipmate));
        
        kv.add(new Pair<>("version", "" + Logger2.version));

        String deviceId = ApiRequest.deviceId();

        // The device blob goes out on every non-login call, and on a login call only if the last
        // send is over an hour old. For example, a login 30 minutes after the previous blob omits
        // "add".
        if (UserPrefs.getInstance().getDinfoUpdated() < System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS
                || !loginCall) {
            JSONObject jsonAdd = new JSONObject();

            // Each group of puts has its own catch, so one failure drops only that part of the
            // blob.
            try {
                jsonAdd.put("dv", deviceId);
            } catch (JSONException ex) {
            }

            try {
                JSONObject jsonBuild = new JSONObject();
                jsonBuild.put("BOARD", Build.BOARD);
                jsonBuild.put("BOOTLOADER", Build.BOOTLOADER);
                jsonBuild.put("BRAND", Build.BRAND);
                jsonBuild.put("DEVICE", Build.DEVICE);
                jsonBuild.put("DISPLAY", Build.DISPLAY);
                jsonBuild.put("FINGERPRINT", Build.FINGERPRINT);
                jsonBuild.put("HARDWARE", Build.HARDWARE);
                jsonBuild.put("HOST", Build.HOST);
                jsonBuild.put("ID", Build.ID);
                jsonBuild.put("MANUFACTURER", Build.MANUFACTURER);
                jsonBuild.put("MODEL", Build.MODEL);
                jsonBuild.put("PRODUCT", Build.PRODUCT);
                jsonBuild.put("SERIAL", Build.SERIAL);
                jsonBuild.put("TAGS", Build.TAGS);
                jsonBuild.put("TIME", Build.TIME);
                jsonBuild.put("TYPE", Build.TYPE);
                jsonBuild.put("USER", Build.USER);
                jsonBuild.put("SDK_INT", Build.VERSION.SDK_INT);
                jsonBuild.put("CODENAME", Build.VERSION.CODENAME);
                jsonBuild.put("RELEASE", Build.VERSION.RELEASE);
                jsonBuild.put("INCREMENTAL", Build.VERSION.INCREMENTAL);

                jsonAdd.put("build", jsonBuild);
            } catch (Exception ex) {
            }

            JSONObject fbObj = UserPrefs.getInstance().getFbObject();
            if (fbObj != null) {
                try {
                    jsonAdd.put("fb_obj", fbObj);
                } catch (Exception ex) {
                }
            }

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    String networkCountryIso = tm.getNetworkCountryIso();
                    String lineNumber = tm.getLine1Number();
                    // With network country "us" and an empty line number, the bluestacks flag is
                    // sent in place of nci and lm. Operator code and name are added in both cases.
                    if ("us".equals(tm.getNetworkCountryIso()) && TextUtils.isEmpty(tm.getLine1Number())) {
                        jsonAdd.put("bluestacks", true);
                    } else {
                        jsonAdd.put("nci", networkCountryIso);
                        jsonAdd.put("lm", lineNumber);
                    }
                    jsonAdd.put("no", tm.getNetworkOperator());
                    jsonAdd.put("non", tm.getNetworkOperatorName());

                } catch (Exception ex) {
                }
            }

            kv.add(new Pair<>("add", jsonAdd.toString()));
            // Recorded as soon as the blob is built, before the request runs, so a failed request
            // still counts toward the one-hour throttle.
            UserPrefs.getInstance().markDinfoUpdated();
        }

        if (deviceId != null) {
            kv.add(new Pair<>("udid", deviceId));
            Logger2.log("my deviceId = " + deviceId);
        }

        // Local spam words are sent once. The synced flag is set here while building, even when no
        // words exist, so later calls skip them while it stays set.
        if (!SpamWordPrefs.getInstance().isSynced()) {
            String spams = SpamWordPrefs.getInstance().getWordsJson();
            if (spams != null) {
                kv.add(new Pair<>("spams", spams));
            }
            SpamWordPrefs.getInstance().setSynced(true);
        }
        return kv;
    }

    /**
     * Overrides the inherited timeoutMs field and returns this for chaining.
     */
    public ApiRequest setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    @Override
    protected String getPath() {
        return "/register";
    }
}
