/*
 * Keeps advertisement state in the "advertisement" preferences store: stored JSON ads, an event's
 * title, link and times, and several flags and timestamps. Getters rebuild JSON from stored
 * strings and return null when the text is missing, fails to parse, or a time window or install
 * check rules it out. getCpiEvent may also start a CheckInstallRequest for a package that is
 * installed but not yet marked; markPackageInstalled sets the flag that stops that request.
 * shouldShowVvidPopup changes state, returning true at most once until the store is cleared.
 */
package net.valrivio.sail.config;

import android.text.TextUtils;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.data.VvidAd;
import net.valrivio.sail.request.CheckInstallRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AdPreferences extends BasePrefs {
    /**
     * Returns the one instance kept by BasePrefs.getOrCreate, which builds it through the
     * protected constructor on first use.
     */
    public static AdPreferences getInstance() {
        return BasePrefs.getOrCreate(AdPreferences.class);
    }

    protected AdPreferences() {
        super("advertisement");
    }

    /**
     * Returns the stored event only when it parses, its named package (if any) is not installed,
     * and now lies between start_time and end_time.
     */
    public JSONObject getCpiEvent() {
        String event = getString("cpi_event", null);
        // Missing or empty text gives null before any parsing.
        if (TextUtils.isEmpty(event)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(event);
            if (json.has("package_name")) {
                String p = json.optString("package_name");
                try {
                    // getApplicationInfo throws for a package that is not installed, and the empty
                    // catch swallows that, so such a package falls through to the time check.
                    if (GlobalApplication.appContext.getPackageManager().getApplicationInfo(p, 0) != null) {
                        boolean installed = getBoolean("install_" + p, false);
                        // An installed package hides the event in either case; an unmarked one
                        // also triggers a check request, which later calls skip once
                        // install_<package> is set.
                        if (!installed) {
                            // Check Install
                            new CheckInstallRequest(p).execute(null, null);
                        }
                        return null;
                    }
                } catch (Exception e) {
                }
            }
            long current = System.currentTimeMillis();

            // A missing start_time reads as 0 and a missing end_time as Long.MAX_VALUE, so an
            // event with neither is always in window; start 1000, end 2000 and now 2500 gives
            // null.
            if (json.optLong("start_time") > current || json.optLong("end_time", Long.MAX_VALUE) < current) {
                return null;
            }

            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setCpiEvent(JSONObject json) {
        if (json == null) remove("cpi_event");
        else putString("cpi_event", json.toString());
    }

    public void setTopAd(JSONObject json) {
        if (json == null) remove("top_ad");
        else putString("top_ad", json.toString());
    }

    public JSONObject getTopAd() {
        String ad = getString("top_ad", null);
        long time = getLong("top_ad_time", 0L);

        if (ad == null || TextUtils.isEmpty(ad)) {
            return null;
        } else if (time > System.currentTimeMillis() - 1000L * 60L * 60L * 24L) {
            return null;
        }

        try {
            return new JSONObject(ad);
        } catch (JSONException e) {
            return null;
        }
    }

    public void markTopAdTime() {
        putLong("top_ad_time", System.currentTimeMillis());
    }

    public long getEventClickedTime() {
        return getLong("event_clicked_time", 0L);
    }

    public long getEventTime() {
        return getLong("event_time", 0L);
    }

    public String getEventTitle() {
        return getString("event_title", null);
    }

    public void markEventClicked() {
        putLong("event_clicked_time", System.currentTimeMillis());
    }

    public String getEventUrl() {
        return getString("event_url", null);
    }

    /**
     * Null removes the three event fields but leaves event_clicked_time; a field missing from the
     * JSON stores the fallback 0 or null.
     */
    public void setEvent(JSONObject event) {
        if (event == null) {
            remove("event_time");
            remove("event_title");
            remove("event_url");
        } else {
            putLong("event_time", event.optLong("event_time", 0L));
            putString("event_title", event.optString("event_title", null));
            putString("event_url", event.optString("event_url", null));
        }
    }

    /**
     * The stored value is an absolute time in milliseconds, not a duration: hidden while it lies
     * in the future.
     */
    public boolean isCpiAdHidden() {
        long time = getLong("hide_list_cpi_ad_time", 0L);
        return time > System.currentTimeMillis();
    }

    public void setHideListCpiAdTime(long time) {
        putLong("hide_list_cpi_ad_time", time);
    }

    public void markPackageInstalled(String packageName) {
        putBoolean("install_" + packageName, true);
    }

    public boolean isInmobiDisabled() {
        return getBoolean("no_inmobi", false);
    }

    public void disableInmobi() {
        putBoolean("no_inmobi", true);
    }

    public void setVvidAd(JSONObject ad) {
        if (ad == null) {
            remove("vvid_ad");
        } else {
            putString("vvid_ad", ad.toString());
        }
        Logger2.log("put vvid ad => " + ad);
    }

    /**
     * Logs the raw string, then returns null when none is stored or the text is not valid JSON.
     */
    public VvidAd getVvidAd() {
        String ad = getString("vvid_ad", null);
        Logger2.log("get vvid ad => " + ad);
        if (ad == null) {
            return null;
        }
        try {
            return new VvidAd(new JSONObject(ad));
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Only the first call that finds a stored ad returns true, because it sets
     * vvid_popup_ad_shown; only clearing the store lets it return true again.
     */
    public boolean shouldShowVvidPopup() {
        VvidAd ad = getVvidAd();
        if (ad == null) return false;
        boolean shown = getBoolean("vvid_popup_ad_shown", false);
        if (!shown) {
            putBoolean("vvid_popup_ad_shown", true);
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        super.clear();
    }
}
