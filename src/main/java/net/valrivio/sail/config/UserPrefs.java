/*
 * Keeps the signed-in user's profile, settings and assorted flags in one preferences file on top
 * of BasePrefs' write-through map. getUser builds a User from stored fields once and caches it;
 * setUser writes the fields and replaces the cache, while clear() and quit() drop it. Photo
 * access, the bottom-ad time and the verified phone are stored with a SHA-256 hash or an AesCipher
 * encryption tied to the user's email or device id, and their getters accept a value only when
 * that check matches. quit() wipes the store and leaves the quit flag, so getUser then reports no
 * existing user.
 */
package net.valrivio.sail.config;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.UUID;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.data.User;
import net.valrivio.sail.request.ApiRequest;
import net.valrivio.sail.ui.AesCipher;
import net.valrivio.sail.ui.MiscUtils;
import net.valrivio.sail.ui.NetworkUtil;

import org.json.JSONObject;

public class UserPrefs extends BasePrefs {
    private User cachedUser;
    /**
     * photoChecked and photoCached memoize isPhotoEnabled; setPhotoEnabledUntil and clear reset
     * photoChecked so the next call recomputes.
     */
    private boolean photoChecked = false;
    private boolean photoCached = false;

    protected UserPrefs() {
        super("net.valrivio.sail.auth1");
    }

    public static UserPrefs getInstance() {
        return BasePrefs.getOrCreate(UserPrefs.class);
    }

    public User getUser() {
        if (cachedUser != null) {
            return cachedUser;
        }

        User user = new User();
        // getFcm falls back to "", so a fresh user has an empty fcm rather than null.
        user.fcm = getFcm();
        user.is_man = getBoolean("is_man", true);
        user.email = getString("email", null);
        user.locale = getString("locale", null);
        user.year = getInt("year", 0);
        user.area = getString("area", null);
        // Needs a positive stored id, a year above 1900 and a stored locale: id 42, year 1990 and
        // locale "en" give true, while an empty store (id 0, year 0) gives false.
        user.isExist = getUserId() > 0L && user.year > 1900 && user.locale != null;

        if (isQuit()) {
            user.isExist = false;
        }

        // Later calls return this same object without rereading the stored fields, until setUser
        // replaces it or clear() drops it.
        cachedUser = user;

        Logger2.log("user(" + user.email + ") is exist = " + user.isExist);

        return user;
    }

    /**
     * The id is not written here but through setUserId. The cached user is marked existing at
     * once, without the id, year and locale checks getUser applies when it rebuilds from storage.
     */
    public void setUser(User user) {
        putBoolean("is_man", user.is_man);
        putString("email", user.email);
        putString("area", user.area);
        putString("fcm", user.fcm);
        putString("locale", user.locale);
        putInt("year", user.year);
        // a signed-up user is no longer quit, also for getUser after a restart
        remove("quit");
        user.isExist = true;
        cachedUser = user;
    }

    /**
     * True only while the stored time is in the future and the stored hash equals SHA-256 of time,
     * email and time joined; time 5000 and email a@b hash "5000a@b5000". The memoized answer is
     * kept until setPhotoEnabledUntil or clear, even after the time passes.
     */
    public boolean isPhotoEnabled() {
        if (photoChecked) {
            return photoCached;
        }

        boolean enabled = false;

        long until = getLong("photo_enabled", 0L);
        String storedHash = getString("photo_enabled_enc", "");
        if (until > System.currentTimeMillis()) {
            String toHash = until + this.getUser().email + until;
            String hash = MiscUtils.sha256Hex(toHash);
            enabled = hash.equals(storedHash);
        }

        photoChecked = true;
        photoCached = enabled;

        return enabled;
    }

    /**
     * A past time removes both keys. Otherwise the hash uses the current user's email, so a later
     * change of email makes isPhotoEnabled return false.
     */
    public void setPhotoEnabledUntil(long time) {
        if (time < System.currentTimeMillis()) {
            remove("photo_enabled");
            remove("photo_enabled_enc");
        } else {
            putLong("photo_enabled", time);
            String toHash = time + this.getUser().email + time;
            String hash = MiscUtils.sha256Hex(toHash);
            putString("photo_enabled_enc", hash);
        }

        photoChecked = false;
    }

    public long getPhotoEnabledUntil() {
        return getLong("photo_enabled", 0L);
    }

    public String getPasscode() {
        return this.getString("passcode", null);
    }

    public void setPasscode(String passcode) {
        if (passcode == null) this.remove("passcode");
        else this.putString("passcode", passcode);
    }

    /**
     * Same scheme as isPhotoEnabled, but the hash input is the time followed by the email once,
     * e.g. "5000a@b", and nothing is memoized.
     */
    public boolean isNoBottomAd() {
        long noMenhola = getLong("no_bottom_ad", 0L);
        if (System.currentTimeMillis() < noMenhola) {
            String encryptKey = getString("no_bottom_ad_key", "");
            String email = getUser().email;
            long t = noMenhola;
            String toEncrypt = t + email;
            String encrypted = MiscUtils.sha256Hex(toEncrypt);
            return encrypted.equals(encryptKey);
        }
        return false;
    }

    /**
     * A time of zero or less removes only no_bottom_ad; isNoBottomAd then returns false before it
     * reads the key.
     */
    public void setNoBottomAd(long time) {
        if (time > 0) {
            putLong("no_bottom_ad", time);
            String toEncrypt = time + getUser().email;
            String encrypted = MiscUtils.sha256Hex(toEncrypt);
            putString("no_bottom_ad_key", encrypted);
        } else {
            remove("no_bottom_ad");
        }
    }

    /**
     * A missing value reaches the JSONObject constructor as null and throws; that is caught, so a
     * missing or malformed value gives null.
     */
    public JSONObject getFbObject() {
        try {
            return new JSONObject(getString("fb_obj", null));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * obj must not be null, since its toString is called.
     */
    public void setFbObject(JSONObject obj) {
        putString("fb_obj", obj.toString());
    }

    public Uri getAlarmUri() {

        String uri = getString("alarm_uri", null);
        if (uri == null) {
            return null;
        } else {
            return Uri.parse(uri);
        }

    }

    public void setAlarmUri(Uri uri) {
        if (uri == null) {
            remove("alarm_uri");
        } else {
            putString("alarm_uri", uri.toString());
        }
    }

    public long getUserId() {
        return getLong("_id", 0L);
    }

    public void setUserId(long id) {
        putLong("_id", id);
    }

    /**
     * Each mid has its own key, last_request_<mid>; 0 means none stored.
     */
    public long getLastRequestTime(long mid) {
        return getLong("last_request_" + mid, 0L);
    }

    public void setLastRequestTime(long mid, long time) {
        putLong("last_request_" + mid, time);
    }

    public void clearLastRequest(long mid) {
        remove("last_request_" + mid);
    }

    public long getLastBackPolling() {
        return getLong("last_back_polling", 0L);
    }

    public void setLastBackPolling(long time) {
        putLong("last_back_polling", time);
    }

    public long getDinfoUpdated() {
        return getLong("dinfo_updated", 0L);
    }

    public void markDinfoUpdated() {
        putLong("dinfo_updated", System.currentTimeMillis());
    }

    /**
     * -1 means none. setJury stores only positive values and removes the key otherwise, so 0 or
     * below is never read back.
     */
    public long getJury() {
        return getLong("jury", -1L);
    }

    public void setJury(long jury) {
        if (jury > 0L) {
            putLong("jury", jury);
        } else {
            remove("jury");
        }
    }

    public int getScreenOrientation() {
        return getInt("screen_orientation", -1);
    }

    public void setScreenOrientation(int orientation) {
        putInt("screen_orientation", orientation);
    }

    public int getChatFontSize() {
        return getInt("chat_font_size", 2);
    }

    public void setChatFontSize(int size) {
        putInt("chat_font_size", size);
    }

    public int getInviteUserId() {
        return getInt("invite_user_id", 0);
    }

    public void setInviteUserId(int user) {
        putInt("invite_user_id", user);
    }

    public int getWriteNewShipType(int defaultType) {
        return getInt("write_new_ship_type", defaultType);
    }

    public void setWriteNewShipType(int type) {
        putInt("write_new_ship_type", type);
    }

    /**
     * Defaults to 2; shouldShowVerification resets any value other than 0 or 1 to 0.
     */
    public int getWriteNewToMan() {
        return this.getInt("write_new_to_man", 2);
    }

    public void setWriteNewToMan(int type) {
        this.putInt("write_new_to_man", type);
    }

    public int getWriteNewToPeer() {
        return getInt("write_new_to_peer", 0);
    }

    public void setWriteNewToPeer(int type) {
        putInt("write_new_to_peer", type);
    }

    public int getWriteNewToSameArea() {
        return getInt("write_new_to_same_area", 0);
    }

    public void setWriteNewToSameArea(int type) {
        putInt("write_new_to_same_area", type);
    }

    public int getIconNotiIndex() {
        return getInt("icon_noti_index", 0);
    }

    /**
     * -1 switches to automatic: the index is removed, so getIconNotiIndex falls back to 0, and the
     * auto flag turns on. Any other value stores the index and turns auto off.
     */
    public void setIconNotiIndex(int type) {
        if (type == -1) {
            remove("icon_noti_index");
            putBoolean("icon_notification_auto", true);
        } else {
            putInt("icon_noti_index", type);
            putBoolean("icon_notification_auto", false);
        }
    }

    public boolean isQuit() {
        return getBoolean("quit", false);
    }

    public boolean isPopupToSend() {
        return getBoolean("popup_to_send", false);
    }


    public boolean isSkipNewShip() {
        return getBoolean("skip_new_ship", false);
    }

    public void setSkipNewShip(boolean b) {
        putBoolean("skip_new_ship", b);
    }

    public boolean isWriteNewSelectDialogShown() {
        return getBoolean("write_new_select_dialog_shown", false);
    }

    public void markWriteNewSelectDialogShown() {
        putBoolean("write_new_select_dialog_shown", true);
    }

    public boolean isEnterToSend() {
        return getBoolean("enter_to_send", false);
    }

    public boolean isBlocked() {
        return getBoolean("is_blocked", false);
    }

    /**
     * This flag and popup_to_delete, ask_delete_reason, animation and the four alarm flags default
     * to true when unset, so clear() turns them back on.
     */
    public boolean isBackground() {
        return getBoolean("background", true);
    }

    public boolean isSeenWelcome() {
        return getBoolean("seen_welcome", false);
    }

    public boolean isSeenGuideWriteNew() {
        return getBoolean("seen_guide_write_new", false);
    }

    public void markSeenGuideWriteNew() {
        putBoolean("seen_guide_write_new", true);
    }

    public boolean isPopupToDelete() {
        return getBoolean("popup_to_delete", true);
    }

    public boolean isAskDeleteReason() {
        return getBoolean("ask_delete_reason", true);
    }

    public void setEnterToSend(boolean value) {
        putBoolean("enter_to_send", value);
    }

    public void setPopupToSend(boolean value) {
        putBoolean("popup_to_send", value);
    }

    public void setPopupToDelete(boolean value) {
        putBoolean("popup_to_delete", value);
    }

    public void setAskDeleteReason(boolean value) {
        putBoolean("ask_delete_reason", value);
    }

    public boolean isIconNotificationAuto() {
        return getBoolean("icon_notification_auto", false);
    }

    public void markSeenWelcome() {
        putBoolean("seen_welcome", true);
    }

    public void setBlocked(boolean value) {
        putBoolean("is_blocked", value);
    }

    public boolean isAnimation() {
        return getBoolean("animation", true);
    }


    public void setBackground(boolean value) {
        putBoolean("background", value);
    }


    public void setAnimation(boolean value) {
        putBoolean("animation", value);
    }


    public long getSkipNewMessageTime() {
        return getLong("skip_new_message_time", 0L);
    }

    public void setSkipNewMessageTime(long time) {
        putLong("skip_new_message_time", time);
    }

    public void setFcm(String fcm) {
        putString("fcm", fcm);
    }

    public String getFcm() {
        return getString("fcm", "");
    }

    public boolean isAlarmSound() {
        return getBoolean("alarm_sound", true);
    }

    public boolean isAlarmVibrate() {
        return getBoolean("alarm_vibrate", true);
    }

    public boolean isAlarmPopup() {
        return getBoolean("alarm_popup", true);
    }

    public boolean isAlarmNoti() {
        return getBoolean("alarm_noti", true);
    }

    /**
     * Ids are stored comma-joined. No stored value gives null, and parts that fail to parse are
     * skipped: "12,x,7" gives {12, 7}.
     */
    public HashSet<Long> getBlacklist() {
        String keys = getString("blacklist", null);
        if (keys == null) return null;
        String[] split = keys.split(",");
        HashSet<Long> list = new HashSet<>();
        for (String item : split) {
            try {
                list.add(Long.parseLong(item));
            } catch (Exception ignored) {
            }
        }
        return list;
    }

    /**
     * An empty set removes the key, so getBlacklist then returns null rather than an empty set.
     */
    public void setBlacklist(HashSet<Long> keyset) {
        if (keyset == null || keyset.size() == 0) {
            remove("blacklist");
        } else {
            String join = TextUtils.join(",", keyset.toArray(new Long[]{}));
            putString("blacklist", join);
        }
    }

    public void setAlarmSound(boolean value) {
        putBoolean("alarm_sound", value);
    }

    public void setAlarmVibrate(boolean value) {
        putBoolean("alarm_vibrate", value);
    }

    public void setAlarmNoti(boolean value) {
        putBoolean("alarm_noti", value);
    }

    public void setAlarmPopup(boolean value) {
        putBoolean("alarm_popup", value);
    }

    public int getLastDayStatus() {
        return getInt("last_day_status", 0);
    }

    public void setLastDayStatus(int day) {
        putInt("last_day_status", day);
    }


    public long getInstallTime() {
        return getLong("install_time", 0L);
    }

    public void markInstallTime() {
        putLong("install_time", System.currentTimeMillis());
    }


    public int getCurrentVersion() {
        return getInt("current_version", 0);
    }

    /**
     * getCurrentVersion returns 0 until this has been called once.
     */
    public void saveCurrentVersion() {
        putInt("current_version", Logger2.versionCode);
    }

    public boolean isShownRateDialog() {
        return getBoolean("shown_rate_dialog", false);
    }

    public void markShownRateDialog() {
        putBoolean("shown_rate_dialog", true);
    }

    /**
     * These fields live only in memory and are never written to the preferences file; the static
     * ones are shared across all instances.
     */
    public static String lastNotice;
    public int latestVersionCode;
    public String latestVersionName;
    public static int tempValue;

    public long getHalfPopupShowed() {
        return getLong("half_popup_showed", 0L);
    }

    public void markHalfPopupShowed() {
        putLong("half_popup_showed", System.currentTimeMillis());
    }

    public void quit() {
        // clear() must run first; putting the flag before it would wipe the flag too.
        clear();
        putBoolean("quit", true);
    }

    /**
     * The cached user and photo answer go with the wiped values.
     */
    @Override
    public void clear() {
        super.clear();
        cachedUser = null;
        photoChecked = false;
    }

    public void setArea(String area) {
        if (area == null) {
            remove("area");
        } else {
            putString("area", area);
        }
    }

    public void setFatalError(boolean value) {
        putBoolean("fatal_error", value);
    }

    public boolean isFatalError() {
        return getBoolean("fatal_error", false);
    }

    public void setTempServer(String endpoint) {
        putString("temp_server", endpoint);
    }

    public String getTempServer() {
        // Falls back to a fixed endpoint when none is stored.
        return getString("temp_server", "https://server.example");
    }

    public void setUploadedThreads(boolean value) {
        putBoolean("uploaded_threads", value);
    }

    /**
     * Made on first call: a random UUID encrypted with AesCipher is stored, and that same
     * ciphertext is returned afterwards until clear() removes it.
     */
    public String getEncUuidForOc() {
        String value = getString("enc_uuid_for_oc", null);
        if (value == null) {
            String uuid = UUID.randomUUID().toString();

            AesCipher aes = new AesCipher();
            value = aes.encrypt(uuid);
            putString("enc_uuid_for_oc", value);
        }
        return value;
    }

    public int getOcId() {
        return getInt("oc_id", -1);
    }

    public void setOcId(int id) {
        putInt("oc_id", id);
    }

    public void setHasOcRoom(boolean hasRoom) {
        putBoolean("has_oc_room", hasRoom);
    }

    public boolean hasOcRoom() {
        return getBoolean("has_oc_room", false);
    }

    public void setOcFavorGender(int gender) {
        putInt("oc_favor_gender", gender);
    }

    public int getOcFavorGender() {
        return getInt("oc_favor_gender", 2);
    }

    /**
     * Checks run in order: a positive id below a fixed cutoff, a write_new_to_man value of 0, a
     * mobile connection without Wi-Fi and a verified phone each give false. Then 1 gives true,
     * while any other value (such as the default 2) is reset to 0, so later calls stop at the
     * second check.
     */
    public boolean shouldShowVerification() {
        long uid = getUserId();
        if (uid > 0 && uid < 6530718L) return false;

        int wnm = getWriteNewToMan();
        if (wnm == 0) return false;
        boolean mobile = NetworkUtil.isMobileNetwork(GlobalApplication.appContext);
        if (mobile && !NetworkUtil.isWifiConnected(GlobalApplication.appContext)) {
            return false;
        }
        if (isPhoneVerified()) return false;
        if (wnm == 1) return true;
        else {
            setWriteNewToMan(0);
            return false;
        }
    }

    /**
     * The stored value holds the encrypted text written by setVerifiedPhone. It counts only when
     * decryption succeeds and the text begins with the current device id, so a value saved under
     * another device id fails.
     */
    public boolean isPhoneVerified() {
        String card = getString("verified_phone", null);
        if (card == null) return false;

        AesCipher cipher = new AesCipher();
        String plain = cipher.decrypt(card);
        if (plain == null) return false;

        try {
            // <device_id>/<phone>
            return plain.startsWith(ApiRequest.deviceId());
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Returns the segment after the first slash. Text without a slash makes the index throw, which
     * gives null, and a phone that itself holds a slash is cut at it.
     */
    public String getVerifiedPhoneNumber() {
        String card = getString("verified_phone", null);
        if (card == null) return null;

        AesCipher cipher = new AesCipher();
        String plain = cipher.decrypt(card);
        if (plain == null) return null;

        try {
            // <device_id>/<phone>
            return plain.split("/")[1];
        } catch (Exception e) {
        }

        return null;
    }

    public void setVerifiedPhone(String phone) {
        // The device id is read at call time; isPhoneVerified later compares it with the id
        // current then.
        String plain = ApiRequest.deviceId() + "/" + phone;
        putString("verified_phone", new AesCipher().encrypt(plain));
    }

    public boolean isVrInstalled() {
        return getBoolean("vr_20161109_inst", false);
    }

    public void markVrInstalled() {
        putBoolean("vr_20161109_inst", true);
    }

    public boolean isVrMatched() {
        return getBoolean("vr_20161109_mchd", false);
    }

    public void markVrMatched() {
        putBoolean("vr_20161109_mchd", true);
    }

    public void disableOneChat() {
        putBoolean("disable_onechat", true);
    }

    public boolean isOneChatDisabled() {
        return getBoolean("disable_onechat", false);
    }
}
