/*
 * Restores the server's thread list into the local message database, via func=restore_thread on
 * the shared /request endpoint. Each entry in thread_list is decoded into a MessageThread, the
 * whole list goes to MessageDatabase, and a ThreadListChangedEvent tells listeners to refresh.
 */
package net.valrivio.sail.request;

import java.util.ArrayList;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.events.ThreadListChangedEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatListRequest extends ParamRequest {

    @Override
    protected JSONObject parseResponse(JSONObject jsonObject) {
        return processResponse(jsonObject);
    }

    public ChatListRequest() {
        putParam("func", "restore_thread");
    }

    @Override
    protected JSONObject processResponse(JSONObject resp) {
        JSONArray a = resp.optJSONArray("thread_list");
        // A missing or empty list leaves the database as is and posts no event.
        if (a == null || a.length() == 0) {
            return resp;
        }

        ArrayList<MessageThread> threadList = new ArrayList<>();
        final int size = a.length();
        for (int i = 0; i < size; i++) {
            MessageThread mt = MessageThread.decode(a.optJSONObject(i));
            threadList.add(mt);
        }

        MessageDatabase.restoreThreadList(threadList);
        GlobalApplication.postEvent(new ThreadListChangedEvent());

        return resp;
    }
}
