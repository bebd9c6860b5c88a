/*
 * Reports a thread through func "report_thread". Every locally stored message of the thread is
 * encoded into an evidence JSON string, and the user's email is added. Everything is gathered in
 * the constructor, so later messages are not included.
 */
package net.valrivio.sail.request;

import java.util.ArrayList;

import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.Message;
import net.valrivio.sail.config.UserPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportThreadRequest extends ParamRequest {

    public ReportThreadRequest(long thread_id) {
        ArrayList<Message> msg_list = MessageDatabase.getMessageList(thread_id);
        JSONArray jsonList = new JSONArray();
        for (Message msg : msg_list) {
            jsonList.put(msg.encode());
        }
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("messages", jsonList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shaped as {"messages":[...]}; a thread with no stored messages gives {"messages":[]}.
        String jsonStr = jsonObject.toString();
        putParam("func", "report_thread");
        putParam("thread_id", thread_id);
        putParam("evidence", jsonStr);
        putParam("email", UserPrefs.getInstance().getUser().email);
    }

}
