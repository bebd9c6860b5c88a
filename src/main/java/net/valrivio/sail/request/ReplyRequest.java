/*
 * Posts a reply to "/send" with the text and thread id, adding recipient fields while the
 * fatal-error flag is set. An optional image is uploaded in onBeforeExecute() on the executor
 * thread before the request is queued. Its URL is sent as "url" and is also put into the result
 * the caller receives.
 */
package net.valrivio.sail.request;

import java.io.File;
import java.io.IOException;

import net.valrivio.sail.Analytics;
import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.config.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyRequest extends PathRequest {
    private File imageFile;
    private String imageUrl;

    public ReplyRequest(String message, MessageThread to_thread) {
        putParam("m", message);
        putParam("thread_id", to_thread.thread_id);

        // This is the same flag that makes ApiServers.baseUrl() return the temp server.
        if (UserPrefs.getInstance().isFatalError()) {
            putParam("to_id", to_thread.to_id);
            putParam("is_man", to_thread.is_man);
            putParam("ship_type", to_thread.ship_type);
        }

    }

    /**
     * Returns this for chaining. It must be called before execute(), since the upload happens in
     * onBeforeExecute().
     */
    public ReplyRequest setImageFile(File file) {
        this.imageFile = file;
        return this;
    }

    /**
     * super comes first; without it run() would refuse to queue.
     */
    @Override
    protected void onBeforeExecute() throws IOException, JSONException {
        super.onBeforeExecute();
        if (imageFile == null) {
            Analytics.getInstance(GlobalApplication.appContext).track("Message", "Write", "Reply", 1);
            return;
        }

        // A blocking upload on the executor thread. A null URL throws, so run() reports the error
        // and the reply is never sent.
        final String url = SendRequest.uploadImage(imageFile);
        if (url == null) {
            throw new NullPointerException("Image url is null");
        }

        putParam("url", url);

        // Kept so that processResponse() can copy it into the result.
        this.imageUrl = url;

        Analytics.getInstance(GlobalApplication.appContext).track("Message", "Write", "ReplyPhoto", 1);
    }

    @Override
    protected JSONObject processResponse(JSONObject result) {
        if (imageUrl != null) {
            try {
                result.put("url", imageUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    protected String getPath() {
        return "/send";
    }
}
