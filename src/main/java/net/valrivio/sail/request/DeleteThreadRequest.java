/*
 * Builds a func "delete" request, either for one thread with an optional message or for several
 * threads joined into one thread_list string.
 */
package net.valrivio.sail.request;

import android.text.TextUtils;

import java.util.ArrayList;

import net.valrivio.sail.data.MessageThread;

public class DeleteThreadRequest extends ParamRequest {
    public DeleteThreadRequest(long thread_id, String message) {
        putParam("func", "delete");
        putParam("thread_id", thread_id);
        // A null or empty message leaves msg out.
        if(!TextUtils.isEmpty(message)){
            putParam("msg", message);
        }
    }

    public DeleteThreadRequest(ArrayList<MessageThread> threadList) {
        putParam("func", "delete");
        putParam("thread_list", MessageThread.getThreadListString(threadList));

    }
}
