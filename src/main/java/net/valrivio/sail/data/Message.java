/*
 * Models one chat message and moves it between JSON, Android Parcels and display text. decode
 * fills fields from a server JSON object, while encode writes only the message, writer and time,
 * which is also what toString prints. Identity is the database _id, falling back to object
 * identity while _id is 0.
 */
package net.valrivio.sail.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable {
    public long _id;
    public long thread_id;
    public long writer_id;
    public long creation_time;
    public String message;
    public String translated;
    public boolean is_man;
    public int is_to_bits;
    public int ship_type;
    public String locale;
    public int relay_count;
    public boolean is_read;

    /**
     * Threads with id 0 or below show the raw text; other threads get photo JSON turned into a
     * label.
     */
    public String getDisplayMessage() {
        if (thread_id <= 0) return message;
        else return getDisplayMessage(message);
    }

    /**
     * Only text longer than one character that starts with '{' is tried as JSON. A parse error, or
     * an object without "url", returns the input unchanged. Example: {"url":"a","message":"hi"}
     * gives "[[ Photo ]] - hi", and an empty caption gives "[[ Photo ]]".
     */
    public static String getDisplayMessage(String strMessage) {
        try {
            JSONObject msgJson;
            if (strMessage != null && strMessage.length() > 1 && '{' == strMessage.charAt(0)) {
                msgJson = new JSONObject(strMessage);
            } else {
                return strMessage;
            }

            if (msgJson.has("url")) {
                if (msgJson.has("message") && !TextUtils.isEmpty(msgJson.optString("message"))) {
                    return "[[ Photo ]] - " + msgJson.optString("message");
                }
                return "[[ Photo ]]";
            }
        } catch (Exception e) {
        }

        return strMessage;
    }

    public Message() {
    }

    /**
     * Reads must follow writeToParcel's exact order and types; swapping two reads shifts every
     * later field.
     */
    public Message(Parcel in) {
        _id = in.readLong();
        thread_id = in.readLong();
        message = in.readString();
        translated = in.readString();
        writer_id = in.readLong();
        is_man = in.readInt() == 1;
        is_read = in.readInt() == 1;
        locale = in.readString();
        relay_count = in.readInt();
        creation_time = in.readLong();
        is_to_bits = in.readInt();
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(thread_id);
        dest.writeString(message);
        dest.writeString(translated);
        dest.writeLong(writer_id);
        dest.writeInt(is_man ? 1 : 0);
        dest.writeInt(is_read ? 1 : 0);
        dest.writeString(locale);
        dest.writeInt(relay_count);
        dest.writeLong(creation_time);
        dest.writeInt(is_to_bits);
    }

    /**
     * Two unsaved messages (_id 0) are equal only if they are the same object; saved ones compare
     * by _id alone, so two copies with _id 7 are equal.
     */
    @Override public boolean equals(Object obj) {
        if (obj instanceof Message) {
            Message target = (Message) obj;
            if (_id == 0) return super.equals(obj);
            return _id == target._id;
        } else {
            return super.equals(obj);
        }
    }

    /**
     * Mirrors equals so that equal messages hash alike, which HashSet and HashMap rely on.
     */
    @Override public int hashCode() {
        return (_id == 0) ? super.hashCode() : Long.hashCode(_id);
    }

    /**
     * Missing keys leave defaults: 0, false, or an empty string from optString. _id is never read,
     * so decoded messages use identity equality until _id is set.
     */
    public static Message decode(JSONObject json) {
        Message message = new Message();
        message.message = json.optString("message");
        message.thread_id = json.optLong("thread_id");
        message.writer_id = json.optLong("writer_id");
        message.is_man = json.optBoolean("is_man");
        message.is_read = json.optBoolean("is_read", false);
        message.locale = json.optString("locale");
        message.relay_count = json.optInt("relay_count");
        message.creation_time = json.optLong("creation_time");
        message.is_to_bits = json.optInt("is_to_bits");
        message.ship_type = json.optInt("ship_type");
        return message;
    }

    /**
     * JSONException is swallowed, so a failed put returns a partial object instead of throwing.
     */
    public JSONObject encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("message", message);
            json.put("writer_id", writer_id);
            json.put("creation_time", creation_time);
        } catch (JSONException e) {
        }
        return json;
    }

    @Override public String toString() {
        return encode().toString();
    }
}
