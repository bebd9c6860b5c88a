/*
 * Holds six ad slots: a menu, list and popup variant for each gender, each with an image and a
 * link read from JSON. The getters pick the male or female variant from the current user's is_man
 * flag.
 */
package net.valrivio.sail.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.valrivio.sail.config.UserPrefs;

import org.json.JSONObject;

public class VvidAd {

    public static class AdImageUrl {
        public final String image;
        public final String url;

        public AdImageUrl(JSONObject json) {
            image = json.optString("image");
            url = json.optString("url");
        }

        public void startActivity(Activity activity) {
            if (activity == null) return;

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception e) {
                try {
                    // fall back to the web store link
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("market://", "https://play.google.com/store/apps/")));
                    activity.startActivity(intent);
                } catch (Exception ignored) {

                }

            }
        }
    }

    public AdImageUrl male_menu;
    public AdImageUrl female_menu;
    public AdImageUrl male_list;
    public AdImageUrl female_list;
    public AdImageUrl male_popup;
    public AdImageUrl female_popup;

    public VvidAd(JSONObject json) {
        male_menu = get(json, "male_menu");
        female_menu = get(json, "female_menu");
        male_list = get(json, "male_list");
        female_list = get(json, "female_list");
        male_popup = get(json, "male_popup");
        female_popup = get(json, "female_popup");
    }

    /**
     * A missing or non-object key yields an AdImageUrl built from an empty object, so every slot
     * is non-null and its fields are empty strings.
     */
    private AdImageUrl get(JSONObject json, String key) {
        JSONObject variant = json.optJSONObject(key);
        return new AdImageUrl(variant == null ? new JSONObject() : variant);
    }

    public AdImageUrl getMenu() {
        return UserPrefs.getInstance().getUser().is_man ? male_menu : female_menu;
    }

    public AdImageUrl getPopup() {
        return UserPrefs.getInstance().getUser().is_man ? male_popup : female_popup;
    }

    public AdImageUrl getList() {
        return UserPrefs.getInstance().getUser().is_man ? male_list : female_list;
    }
}
