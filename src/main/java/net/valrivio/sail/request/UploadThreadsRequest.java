/*
 * Uploads the local thread list through func "upload_thread". The JSON is built in
 * onBeforeExecute() on the executor thread, so it reflects the database at send time. The response
 * marks the upload as done and may restore threads from the server.
 */
package net.valrivio.sail.request;

import java.io.IOException;
import java.util.ArrayList;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.events.ThreadListChangedEvent;
import net.valrivio.sail.config.UserPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadThreadsRequest extends ParamRequest {

    public UploadThreadsRequest() {
        putParam("func", "upload_thread");
    }

    @Override
    protected void onBeforeExecute() throws IOException, JSONException {
        // super first, or run() refuses to queue.
        super.onBeforeExecute();

        ArrayList<MessageThread> threadList = MessageDatabase.getThreadList();


        JSONArray array = new JSONArray();
        for (MessageThread thread : threadList) {
            // Sends only threads whose id is above 1000, that are not deleted and that have a
            // positive to_id. For example, thread 1500 with to_id 0 is skipped.
            if (thread.thread_id > 1000 && thread.last_type != MessageThread.TYPE_DELETED && thread.to_id > 0) {
                array.put(thread.getJsonForUpload());
            }

        }
        // When no thread qualifies, "[]" is still sent.
        putParam("threads", array.toString());

    }

    /**
     * Marks the upload done on every parsed response without checking "result". A non-empty
     * thread_list replaces local threads and posts ThreadListChangedEvent.
     */
    @Override
    protected JSONObject processResponse(JSONObject result) {
        UserPrefs.getInstance().setUploadedThreads(true);

        JSONArray jarray = result.optJSONArray("thread_list");
        // An absent or empty list leaves local threads untouched.
        if(jarray == null || jarray.length() == 0) return result;

        final ArrayList<MessageThread> threadList = new ArrayList<MessageThread>();
        final int length = jarray.length();
        for (int i=0; i<length; i++) {
            threadList.add(MessageThread.decode(jarray.optJSONObject(i)));
        }

        MessageDatabase.restoreThreadList(threadList);
        GlobalApplication.postEvent(new ThreadListChangedEvent());
        return result;
    }
}
