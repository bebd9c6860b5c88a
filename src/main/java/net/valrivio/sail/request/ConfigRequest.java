/*
 * Fetches the remote configuration with GET from the static host, or from the sail.server
 * override, and applies it in parseResponse() on Volley's worker thread before the listener sees
 * the JSON. The fatal-error flag and temp server it stores are what ApiServers.baseUrl() reads, so
 * one config response can redirect every later request. Any exception while decoding or applying
 * becomes a Volley error.
 */
package net.valrivio.sail.request;

import net.valrivio.sail.AdNetworks;
import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.config.AdPreferences;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.NoticeDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigRequest extends BaseRequest<JSONObject> {

    @Override
    protected com.android.volley.Response<JSONObject> parseResponse(com.android.volley.NetworkResponse response) {
        try {
            String result = decodeBody(response);
            JSONObject jobj = new JSONObject(result);
            jobj = applyConfig(jobj);
            return com.android.volley.Response.success(jobj, null);
        } catch (Exception e) {
            return com.android.volley.Response.error(new com.android.volley.VolleyError(e));
        }

    }

    private JSONObject applyConfig(JSONObject jobj) {
        // A missing key clears the flag, so each config response resets it.
        UserPrefs.getInstance().setFatalError(jobj.optBoolean("fatal_error", false));

        // Only an explicit temp_server replaces the stored one; otherwise the previous value
        // remains.
        if(jobj.has("temp_server")){
            UserPrefs.getInstance().setTempServer(jobj.optString("temp_server"));
        }

        JSONArray rotate_ad = jobj.optJSONArray("rotate_ad");
        // An absent or empty rotate_ad keeps the current rotation list.
        if (rotate_ad != null && rotate_ad.length() > 0) {
            String[] ads = new String[rotate_ad.length()];
            for (int i=0; i<rotate_ad.length(); i++) {
                ads[i] = rotate_ad.optString(i);
            }
            AdNetworks.rotateAd = ads;
        }

        JSONObject top_ad = jobj.optJSONObject("top_ad");
        // Called even when top_ad is absent, passing null; the same holds for vvid_ad below.
        AdPreferences.getInstance().setTopAd(top_ad);

        JSONObject vvid_ad = jobj.optJSONObject("vvid_ad");
        AdPreferences.getInstance().setVvidAd(vvid_ad);


        int lastest_version_code = jobj.optInt("lastest_version_code");
        String lastest_version_name = jobj.optString("lastest_version_name");
        UserPrefs.getInstance().latestVersionCode = lastest_version_code;
        UserPrefs.getInstance().latestVersionName = lastest_version_name;
        // An update notice takes precedence over the server notice. For example, versionCode 40
        // with lastest_version_code 42 links to the store page. A missing key reads as 0, so no
        // update notice appears.
        if(Logger2.versionCode < lastest_version_code) {
            NoticeDialog.setNotice(GlobalApplication.appContext.getString(R.string.new_version, lastest_version_name), "market://details?id=" + GlobalApplication.appContext.getPackageName());
        } else {
            // The null fallbacks mean an absent notice shows nothing, and an absent notice_url
            // passes null.
            String notice = jobj.optString("notice", null);
            String url = jobj.optString("notice_url", null);
            if(notice != null) {
                NoticeDialog.setNotice(notice, url);
            }
        }

        return jobj;
    }

    @Override
    protected int getMethod() {
        return com.android.volley.Request.Method.GET;
    }

    @Override
    protected String getUrl() {
        return ApiServers.server("https://static.service.example") + "/config/properties_android3.html";
    }


}
