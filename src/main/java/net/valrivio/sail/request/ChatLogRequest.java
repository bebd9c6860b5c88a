package net.valrivio.sail.request;

import net.valrivio.sail.Logger2;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.Message;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatLogRequest extends PathRequest {

    public ChatLogRequest(long thread_id) {
        putParam("thread_id", thread_id);
    }

    /**
     * Logs the whole response. On "ok", every entry of "list" (when present) is decoded and added
     * to local messages.
     */
    @Override
    protected JSONObject processResponse(JSONObject result) {
        Logger2.log(result.toString());
        String res = result.optString("result");
        if("ok".equals(res)) {
            JSONArray array = result.optJSONArray("list");

            for (int i=0; array != null && i<array.length(); i++) {
                MessageDatabase.addMessage(Message.decode(array.optJSONObject(i)));
            }

        }
        return result;
    }

    @Override
    protected String getPath() {
        return "/chatlog";
    }
}
