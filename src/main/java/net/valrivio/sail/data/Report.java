/*
 * Models an abuse report with its evidence and jury comment, moving between JSON and Parcels. Both
 * decode and the Parcel constructor finish by calling makeEvidence. That call parses the evidence
 * string into message_list and last_message, and the jury_comment string into juryComment. Those
 * derived fields are transient and never parceled, so rebuilding them this way keeps them present
 * after either path. getTypeString turns the type code into a label that depends on the current
 * user's locale.
 */
package net.valrivio.sail.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.valrivio.sail.R;
import net.valrivio.sail.config.UserPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Report implements Parcelable {

    /**
     * Codes for the type field that have localized strings; getTypeString also knows codes 4 to 9
     * for Korean-locale users.
     */
    public static final int TYPE_SPAM = 0;
    public static final int TYPE_MEETING = 1;
    public static final int TYPE_SWEARING = 2;
    public static final int TYPE_SEXUAL = 3;


    public long _id;
    public long reporter_id;
    public long target_id;
    public String evidence;
    public int type;
    public int status;
    public long creation_time;
    /**
     * Filled by makeEvidence: last_message and message_list come from evidence, and juryComment
     * comes from jury_comment.
     */
    public transient String last_message;
    public String jury_comment;
    public transient JuryComment juryComment;
    public String reporter_comment;
    public String target_comment;
    public transient ArrayList<Message> message_list;

    public Report() {
    }

    /**
     * Reads follow writeToParcel's order; the final makeEvidence call restores the transient
     * fields.
     */
    public Report(Parcel in) {
        _id = in.readLong();
        reporter_id = in.readLong();
        target_id = in.readLong();
        evidence = in.readString();
        type = in.readInt();
        status = in.readInt();
        creation_time = in.readLong();
        jury_comment = in.readString();
        reporter_comment = in.readString();
        target_comment = in.readString();
        makeEvidence(this);
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(reporter_id);
        dest.writeLong(target_id);
        dest.writeString(evidence);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeLong(creation_time);
        dest.writeString(jury_comment);
        dest.writeString(reporter_comment);
        dest.writeString(target_comment);
    }

    public static final Creator<Report> CREATOR = new Creator<Report>() {
        @Override public Report createFromParcel(Parcel in) {
            return new Report(in);
        }

        @Override public Report[] newArray(int size) {
            return new Report[size];
        }
    };

    /**
     * Encodes only stored fields; the derived ones are rebuilt from evidence and jury_comment on
     * decode.
     */
    public JSONObject encodeJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("_id", _id);
            json.put("reporter_id", reporter_id);
            json.put("target_id", target_id);
            json.put("evidence", evidence);
            json.put("type", type);
            json.put("status", status);
            json.put("creation_time", creation_time);
            json.put("jury_comment", jury_comment);
            json.put("reporter_comment", reporter_comment);
            json.put("target_comment", target_comment);
        } catch (JSONException e) {
        }
        return json;
    }

    public static Report decode(JSONObject json) {
        Report report = new Report();
        report._id = json.optLong("_id");
        report.reporter_id = json.optLong("reporter_id");
        report.target_id = json.optLong("target_id");
        report.evidence = json.optString("evidence");
        report.type = json.optInt("type");
        report.status = json.optInt("status");
        report.creation_time = json.optLong("creation_time");
        // The null fallback keeps absent comments null, so makeEvidence skips parsing them.
        report.jury_comment = json.optString("jury_comment", null);
        report.reporter_comment = json.optString("reporter_comment", null);
        report.target_comment = json.optString("target_comment", null);

        makeEvidence(report);

        return report;
    }

    /**
     * Each part fails on its own: bad evidence leaves message_list and last_message unset, but the
     * jury comment is still parsed. last_message is the text of the final array entry, so messages
     * [a, b] give b. An empty array gives an empty list and no last_message.
     */
    private static void makeEvidence(Report report) {
        if (report.evidence != null) {
            try {
                JSONObject evidenceJson = new JSONObject(report.evidence);
                JSONArray array = evidenceJson.getJSONArray("messages");
                ArrayList<Message> messageList = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    messageList.add(Message.decode(json));
                }

                report.message_list = messageList;
                if (messageList.size() > 0) {
                    report.last_message = messageList.get(messageList.size()-1).message;
                }
            } catch (JSONException e) {
            }
        }

        if (report.jury_comment != null) {
            try {
                JSONObject commentJson = new JSONObject(report.jury_comment);
                report.juryComment = JuryComment.decode(commentJson);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Korean-locale users get fixed labels for codes 0 to 9 and "(undefined:N)" beyond that.
     * Everyone else gets string resources for codes 0 to 3 and "others" otherwise, so type 5 shows
     * "others".
     */
    public String getTypeString(Context context) {
        if (UserPrefs.getInstance().getUser().isKorean()) {
            switch (type) {
                case 0:
                    return "홍보/반복성";
                case 1:
                    return "만남/연락처 요구";
                case 2:
                    return "욕설/비방";
                case 3:
                    return "음담패설/성희롱";
                case 4:
                    return "신상정보 노출/요구";
                case 5:
                    return "허위프로필";
                case 6:
                    return "불법광고/조건만남";
                case 7:
                    return "상황극";
                case 8:
                    return "지역감정/반사회적";
                case 9:
                    return "답장 제한/조건성";
                default:
                    return "(undefined:"+type+")";
            }
        }

        if (type == Report.TYPE_SEXUAL) {
            return context.getString(R.string.report_type_sexual);
        } else if (type == Report.TYPE_SWEARING) {
            return context.getString(R.string.report_type_swearing);
        } else if (type == Report.TYPE_MEETING) {
            return context.getString(R.string.report_type_meeting);
        } else if (type == Report.TYPE_SPAM) {
            return context.getString(R.string.report_type_spam);
        } else {
            return "others";
        }
    }
}

// evidence: {"messages": [{message: "", writer_id: 1234, creation_time: 1234}],}
