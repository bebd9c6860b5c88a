/*
 * Fetches one thread by id through func "get_thread". On success it merges the thread into
 * MessageDatabase and posts ThreadListChangedEvent, so listeners refresh.
 */
package net.valrivio.sail.request;

import java.util.ArrayList;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.events.ThreadListChangedEvent;

import org.json.JSONObject;

public class GetThreadRequest extends ParamRequest {
    public GetThreadRequest(long threadId) {
        putParam("func", "get_thread");
        putParam("thread_id", threadId);
    }

    /**
     * On "ok", the single returned thread goes through restoreThreadList() and
     * ThreadListChangedEvent is posted before the superclass handles the result.
     */
    @Override
    public JSONObject processResponse(JSONObject result) {
        String res = result.optString("result");
        if("ok".equals(res)) {
            // Wrapped in a one-element list because restoreThreadList() takes a list.
            final ArrayList<MessageThread> threadList = new ArrayList<MessageThread>();
            threadList.add(MessageThread.decode(result.optJSONObject("thread")));
            MessageDatabase.restoreThreadList(threadList);
            GlobalApplication.postEvent(new ThreadListChangedEvent());

        }
        // Runs whether or not the result was "ok".
        return super.processResponse(result);
    }
}
