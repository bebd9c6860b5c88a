/*
 * Holds one chat log row and reads optional extras from its etc JSON text: a system flag, an image
 * URL with its size, or an audio clip. The parsed JSON and the AudioItem are cached in transient
 * fields on first use, so repeated binds reuse the same objects, and AudioItem's identity checks
 * on the playing clip depend on that. The factory methods build logs for the local user and leave
 * creation_time at zero.
 */
package net.valrivio.sail.onechat.model;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.onechat.MediaUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatLog {

    public int log_id;
    public long room_id;
    public int user_id;
    public long creation_time;
    public String message;
    public String etc;

    /**
     * Lazily filled caches; marked transient so serializers that honor the modifier skip them.
     */
    private transient JSONObject etcJson;
    private transient AudioItem audio;

    public boolean isSystem() {
        // A plain text match on the raw etc string rather than on parsed JSON, so only the exact
        // unspaced form counts.
        return etc != null && etc.contains("\"system\":true");
    }

    public boolean isMe() {
        return user_id == UserPrefs.getInstance().getOcId();
    }

    public static ChatLog createMyMessage(String message, File imageFile) {
        ChatLog chatLog = new ChatLog();
        chatLog.user_id = UserPrefs.getInstance().getOcId();
        chatLog.message = message;

        if (imageFile != null) {
            Map<String, Object> etcMap = new HashMap<>();
            etcMap.put("image", ("file://" + imageFile.getAbsolutePath()));
            etcMap.put("image_size", MediaUtils.getImageSizeString(imageFile));
            chatLog.etc = new JSONObject(etcMap).toString();
        }

        return chatLog;
    }

    public static ChatLog createMyAudioMessage(AudioItem item) {
        // The message is empty, so the adapter hides the text view for audio logs.
        ChatLog chatLog = createMyMessage("", null);
        JSONObject audioJsonObject = item.toJSONObject();
        JSONObject etcJsonObject = new JSONObject();
        try {
            etcJsonObject.put("audio", audioJsonObject);
        } catch (JSONException ignored) {
        }
        chatLog.etc = etcJsonObject.toString();
        return chatLog;
    }

    public JSONObject getEtc() {
        if (etcJson != null) {
            return etcJson;
        }
        // A parse failure returns null and leaves the cache empty, so the next call tries again.
        if (!TextUtils.isEmpty(etc)) {
            try {
                etcJson = new JSONObject(etc);
                return etcJson;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public String getImageUrl() {
        if(etc == null) {
            return null;
        }

        // Shares the cache with getEtc; an unparsable etc yields null.
        if (etcJson == null) {
            try {
                etcJson = new JSONObject(etc);
            } catch (Exception ignored) {
            }
        }
        if (etcJson != null && etcJson.has("image")) {
            return etcJson.optString("image");
        }
        return null;
    }

    public String getImageSizeString() {
        if(etc == null) {
            return null;
        }

        if (etcJson == null) {
            try {
                etcJson = new JSONObject(etc);
            } catch (Exception ignored) {
            }
        }
        if (etcJson != null && etcJson.has("image_size")) {
            return etcJson.optString("image_size");
        }
        return null;
    }

    public AudioItem getAudio() {
        // Built once, so every bind gets the same AudioItem object.
        if (audio == null) {
            JSONObject etc = getEtc();
            if (etc != null && etc.has("audio")) {
                audio = AudioItem.create(etc.optJSONObject("audio"));
            }
        }
        return audio;
    }
}
