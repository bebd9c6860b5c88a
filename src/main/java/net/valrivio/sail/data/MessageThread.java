/*
 * Models a conversation thread as listed to the user, carrying the last message, its state in
 * last_type and a bit field of delivery options in is_to_bits. It converts to and from JSON and
 * Parcels, maps its state to a localized label and picks the ship icon drawable. Helpers decide
 * whether the user can still reply and build the comma-joined thread-id list and the upload JSON.
 * toString prints only the encode subset, not every field.
 */
package net.valrivio.sail.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.valrivio.sail.AdNetworks;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageThread implements Parcelable {

    /**
     * Values of last_type; getTypeString, isReadOnly and getJsonForUpload each branch on them.
     */
    public static final int TYPE_WAIT_REPLY = 0;
    public static final int TYPE_TIME_TO_REPLY = 1;
    public static final int TYPE_FAIL_TO_REPLY = 2;
    public static final int TYPE_SENT_TO_RANDOM = 3;
    public static final int TYPE_TRY_TO_SENDING = 4;
    public static final int TYPE_DELETED = 5;

    /**
     * Single-bit flags combined in is_to_bits; for example, 5 means sent to a peer and a photo
     * thread.
     */
    public static final int MASK_TO_PEER = 1;
    public static final int MASK_TO_SAME_AREA = 1 << 1;
    public static final int MASK_PHOTO_THREAD = 1 << 2;
    public static final int MASK_BLOCKED_THREAD = 1 << 3;

    public long thread_id;
    public String last_message;
    public String title;
    public long to_id;
    public long last_time;
    public String locale;
    public boolean is_protected;
    public boolean is_man;
    public int is_to_bits;
    public int category_id;
    public int ship_type;
    public long me_read_time;
    public long other_read_time;
    public int last_type;

    /**
     * Written to neither the Parcel nor JSON, so a thread rebuilt from either starts again at
     * Integer.MIN_VALUE.
     */
    public transient int left = Integer.MIN_VALUE;
    public transient int top = Integer.MIN_VALUE;

    public MessageThread() {
    }

    /**
     * Must read in writeToParcel's order, from thread_id through other_read_time, with matching
     * types.
     */
    public MessageThread(Parcel in) {
        thread_id = in.readLong();
        last_message = in.readString();
        to_id = in.readLong();
        last_time = in.readLong();
        is_man = in.readInt() == 1;
        locale = in.readString();
        last_type = in.readInt();
        title = in.readString();
        is_protected = in.readInt() == 1;
        is_to_bits = in.readInt();
        category_id = in.readInt();
        ship_type = in.readInt();
        me_read_time = in.readLong();
        other_read_time = in.readLong();

    }

    public static final Creator<MessageThread> CREATOR = new Creator<MessageThread>() {
        @Override public MessageThread createFromParcel(Parcel in) {
            return new MessageThread(in);
        }

        @Override public MessageThread[] newArray(int size) {
            return new MessageThread[size];
        }
    };

    public boolean isToPeer() {
        // Each check tests one bit; with is_to_bits 6, isToSameArea and isPhotoThread are true and
        // isToPeer is false.
        return (is_to_bits & MASK_TO_PEER) > 0;
    }

    public boolean isToSameArea() {
        return (is_to_bits & MASK_TO_SAME_AREA) > 0;
    }

    public boolean isPhotoThread() {
        return (is_to_bits & MASK_PHOTO_THREAD) > 0;
    }

    public boolean isBlockedThread() {
        return (is_to_bits & MASK_BLOCKED_THREAD) > 0;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(thread_id);
        dest.writeString(last_message);
        dest.writeLong(to_id);
        dest.writeLong(last_time);
        dest.writeInt(is_man ? 1 : 0);
        dest.writeString(locale);
        dest.writeInt(last_type);
        dest.writeString(title);
        dest.writeInt(is_protected ? 1 : 0);
        dest.writeInt(is_to_bits);
        dest.writeInt(category_id);
        dest.writeInt(ship_type);
        dest.writeLong(me_read_time);
        dest.writeLong(other_read_time);
    }

    /**
     * Absent keys give 0 or empty strings, except is_man, which defaults to true.
     */
    public static MessageThread decode(JSONObject json) {
        MessageThread thread = new MessageThread();
        thread.last_message = json.optString("last_message");
        thread.thread_id = json.optLong("thread_id");
        thread.to_id = json.optLong("to_id");
        thread.last_time = json.optLong("last_time");
        thread.is_man = json.optBoolean("is_man", true);
        thread.locale = json.optString("locale");
        thread.last_type = json.optInt("last_type");
        thread.title = json.optString("title");
        thread.is_to_bits = json.optInt("is_to_bits");
        thread.ship_type = json.optInt("ship_type");
        thread.other_read_time = json.optLong("other_read_time");
        return thread;
    }

    /**
     * Writes a subset of the fields; JSONException is swallowed and a partial object is returned.
     */
    public JSONObject encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("last_message", last_message);
            json.put("thread_id", thread_id);
            json.put("to_id", to_id);
            json.put("last_time", last_time);
            json.put("is_man", is_man);
            json.put("locale", locale);
            json.put("title", title);
            json.put("ship_type", ship_type);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * A blocked thread shows the pirate icon whatever its id or ship type; otherwise the static
     * overload decides.
     */
    public int getShipImageResource(boolean mini) {

        if (isBlockedThread()) {
            return mini ? R.drawable.icon_minisail_pirate : R.drawable.icon_sail_pirate;
        }

        return getShipImageResource(thread_id, ship_type, mini);
    }

    public static int getShipImageResource(long thread_id, int ship_type, boolean mini) {
        // Order matters: the notice check comes before jury (-1), and jury comes before clamping.
        // Other out-of-range values are clamped, e.g. -2 becomes 0. The clamp uses SHIP_ICONS'
        // length for both arrays.
        if (thread_id <= 0) { // special notice thread
            return mini ? R.drawable.icon_minisail_notice : R.drawable.icon_sail_notice;
        } else if (ship_type == -1) {
            return mini ? R.drawable.icon_minisail_jury : R.drawable.icon_sail_jury;
        } else {
            if (ship_type < 0) ship_type = 0;
            else if (ship_type >= AdNetworks.SHIP_ICONS.length) ship_type = AdNetworks.SHIP_ICONS.length-1;
            return mini ? AdNetworks.miniIcons[ship_type] : AdNetworks.SHIP_ICONS[ship_type];
        }
    }

    /**
     * Unknown values are logged and yield an empty string instead of throwing.
     */
    public String getTypeString(Context context) {
        switch (last_type) {
            case TYPE_WAIT_REPLY:
                return context.getString(R.string.thread_wait_reply);
            case TYPE_TIME_TO_REPLY:
                return context.getString(R.string.thread_time_to_reply);
            case TYPE_FAIL_TO_REPLY:
                return context.getString(R.string.thread_fail_to_reply);
            case TYPE_SENT_TO_RANDOM:
                return context.getString(R.string.thread_sent_to_random);
            case TYPE_TRY_TO_SENDING:
                return context.getString(R.string.thread_sending);
            case TYPE_DELETED:
                return context.getString(R.string.thread_deleted);
            default:
                Logger2.log("MessageThread unkown type: " + last_type);

        }

        return "";
    }

    @Override public String toString() {
        return encode().toString();
    }

    /**
     * Joins ids above 1000 with commas in list order. Ids [7, 1001, 2002] give "1001,2002", and an
     * empty list or one with only low ids gives an empty string.
     */
    public static String getThreadListString(ArrayList<MessageThread> threadList) {
        String ret = "";
        boolean first = true;
        for (MessageThread thread : threadList) {
            if (thread.thread_id <= 1000) continue;
            if (first) {
                ret += thread.thread_id;
                first = false;
            } else {
                ret += "," + thread.thread_id;
            }
        }

        return ret;
    }

    /**
     * Replying is allowed only for ids of 1000 or more whose state is TIME_TO_REPLY or
     * FAIL_TO_REPLY. Thread 1500 in WAIT_REPLY is read-only.
     */
    public boolean isReadOnly() {
        if (thread_id >= 1000 && (last_type == TYPE_TIME_TO_REPLY || last_type == TYPE_FAIL_TO_REPLY)) {
            return false;
        } else {
            return true;
        }
    }

    public JSONObject getJsonForUpload() {
        JSONObject json = new JSONObject();
        try {
            // writer_id is to_id for states 1 to 4 and -1 for WAIT_REPLY, DELETED or any unknown
            // state.
            long writer_id = (last_type == TYPE_TIME_TO_REPLY || last_type == TYPE_FAIL_TO_REPLY
                    || last_type == TYPE_SENT_TO_RANDOM || last_type == TYPE_TRY_TO_SENDING) ?
                    to_id : -1;
            json.put("thread_id", thread_id);
            json.put("to_id", to_id);
            json.put("writer_id", writer_id);
            json.put("last_message", last_message);
            json.put("last_time", last_time);
            json.put("is_to_bits", is_to_bits);
            json.put("ship_type", ship_type);
        } catch (JSONException e) {
        }
        return json;
    }
}
