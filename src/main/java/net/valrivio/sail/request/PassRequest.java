/*
 * Relays a received message onward through /send with pass=true. It keeps the message's thread and
 * writer ids, sets to_man from the local user's is_man, and raises relay_count by one, so 2
 * becomes 3.
 */
package net.valrivio.sail.request;

import net.valrivio.sail.data.Message;
import net.valrivio.sail.data.User;
import net.valrivio.sail.config.UserPrefs;

public class PassRequest extends PathRequest {
    public PassRequest(Message m) {
        User u = UserPrefs.getInstance().getUser();
        putParam("m", m.message);
        putParam("thread_id", "" + m.thread_id);
        putParam("from_id", "" + m.writer_id);
        putParam("to_man", "" + u.is_man);
        putParam("relay_count", "" + (m.relay_count + 1));
        putParam("pass", "true");
    }

    @Override
    protected String getPath() {
        return "/send";
    }
}
