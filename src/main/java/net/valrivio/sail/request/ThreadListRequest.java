/*
 * Asks the server for the state of threads, either one given id or every thread stored locally.
 * With no local threads, execute() answers at once with {"result":"error"} and sends nothing. The
 * returned thread_list is decoded and passed to MessageDatabase.updateThreadType().
 */
package net.valrivio.sail.request;

import java.io.IOException;
import java.util.ArrayList;

import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.ui.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadListRequest extends ParamRequest {
    /**
     * Set in execute() (and again in onBeforeExecute()) when there are no local threads to send.
     */
    private boolean emptyFlag = false;
    /**
     * Zero or below, including the -1 set by the no-arg constructor, means all local threads.
     */
    private final long threadId;

    public ThreadListRequest() {
        putParam("func", "thread_list");
        threadId = -1;
    }

    public ThreadListRequest(long threadId) {
        putParam("func", "thread_list");
        this.threadId = threadId;
    }

    /**
     * Runs on the executor thread, so the id list reflects the database at send time rather than
     * at construction.
     */
    @Override
    protected void onBeforeExecute() throws IOException, JSONException {
        super.onBeforeExecute();
        if(threadId > 0) {
            putParam("thread_list", threadId);
        } else {
            ArrayList<MessageThread> list = MessageDatabase.getThreadList();
            if (list == null || list.size() == 0) {
                emptyFlag = true;
            } else {
                // If every local id is 1000 or less, this sends an empty string.
                putParam("thread_list", joinThreadIds(list));
            }
        }
    }

    @Override
    public void execute(com.android.volley.Response.Listener<JSONObject> callback, com.android.volley.Response.ErrorListener errorListener) {
        // Checked here: onBeforeExecute() runs only after the request is already on its way.
        if (threadId <= 0 && MessageDatabase.getThreadList().isEmpty()) {
            emptyFlag = true;
        }
        if (emptyFlag) {
            if (callback != null) {
                // Delivered on the caller's own thread without any network traffic; the error
                // listener is not used.
                JSONObject jobj = JsonUtils.buildJson("result", "error");
                callback.onResponse(jobj);
            }
        } else {
            super.execute(callback, errorListener);
        }
    }

    /**
     * Builds a comma list and skips ids of 1000 or less. For example, ids 5, 1001 and 2002 give
     * "1001,2002", and a list with only skipped ids gives "".
     */
    public static String joinThreadIds(ArrayList<MessageThread> threadList) {

        String updatedThreads = "";
        boolean first = true;


        for (MessageThread messageThread : threadList) {
            if (messageThread.thread_id <= 1000) continue;
            if (first) {
                updatedThreads += messageThread.thread_id;
                first = false;
            } else {
                updatedThreads += ("," + messageThread.thread_id);
            }
        }

        return updatedThreads;
    }


    /**
     * Without a thread_list the result is returned untouched; with one, only the thread types are
     * updated locally.
     */
    @Override
    protected JSONObject processResponse(JSONObject result) {
        JSONArray jarray = result.optJSONArray("thread_list");
        if(jarray == null) {
            return result;
        }
        final ArrayList<MessageThread> threadList = new ArrayList<MessageThread>();
        final int length = jarray.length();
        for (int i=0; i<length; i++) {
            threadList.add(MessageThread.decode(jarray.optJSONObject(i)));
        }

        MessageDatabase.updateThreadType(threadList);

        return result;
    }

}
