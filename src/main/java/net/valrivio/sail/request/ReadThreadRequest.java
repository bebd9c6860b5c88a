/*
 * Tells the server, through func=read_thread on /request, that a thread was read, then copies the
 * server's read time into the local thread.
 */
package net.valrivio.sail.request;

import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.MessageThread;

import org.json.JSONObject;

/**
 * Marks a thread as read.
 */
public class ReadThreadRequest extends ParamRequest {
    
    private final long threadId;
    
    @Override
    protected JSONObject parseResponse(JSONObject jsonObject) {
        return processResponse(jsonObject);
    }

    public ReadThreadRequest(long threadId) {
        putParam("func", "read_thread");
        putParam("thread_id", threadId);
        this.threadId = threadId;
    }

    @Override
    protected JSONObject processResponse(JSONObject resp) {
        String result = resp.optString("result");
        if ("ok".equals(result)) {
            long time = resp.optLong("time");
            MessageThread mt = MessageDatabase.getMessageThread(threadId);
            // The local thread changes only if it exists and the reply carries a positive time;
            // otherwise nothing is updated.
            if (mt != null && time > 0) {
                mt.me_read_time = time;
                MessageDatabase.updateThread(mt);
            }
        }
        return super.processResponse(resp);
    }
}
