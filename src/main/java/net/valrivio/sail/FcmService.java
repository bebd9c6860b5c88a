/*
 * Handles Firebase Cloud Messaging callbacks. A new token is stored in UserPrefs and on the user
 * object, announced with GcmChangedEvent and, for an existing user, followed by an ApiRequest. An
 * incoming message with a data payload is dispatched on its "f" key in handleDataMessage, one with
 * only a notification payload is just logged, and one with neither triggers a PollRequest and
 * blocks the calling thread until that request answers. Results reach the UI through
 * GlobalApplication.postEvent.
 */
package net.valrivio.sail;

import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.events.GcmChangedEvent;
import net.valrivio.sail.events.OneChatPushEvent;
import net.valrivio.sail.events.TestPushEvent;
import net.valrivio.sail.events.ThreadListChangedEvent;
import net.valrivio.sail.onechat.ChatNotifier;
import net.valrivio.sail.onechat.activity.IntroActivity;
import net.valrivio.sail.request.ApiRequest;
import net.valrivio.sail.request.GetThreadRequest;
import net.valrivio.sail.request.PollRequest;
import net.valrivio.sail.ui.MiscUtils;

import org.json.JSONObject;

public class FcmService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Logger2.log("Fcm.onNewToken");
        UserPrefs.getInstance().setFcm(token);
        UserPrefs.getInstance().getUser().fcm = token;
        GlobalApplication.postEvent(new GcmChangedEvent());

        if (UserPrefs.getInstance().getUser().isExist) {
            // The request runs only once the user exists, with both callbacks left null.
            new ApiRequest().execute(null, null);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Cleared by either kind of payload, so polling happens only for a message that carries
        // neither.
        boolean needToSync = true;
        Logger2.log("Fcm.onMSG from: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger2.log("Message data payload: " + remoteMessage.getData());

            Map<String, String> dataMap = remoteMessage.getData();
            for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                Logger2.log(":: key[" + entry.getKey() + "] = " + entry.getValue());
            }

            handleDataMessage(dataMap);
            needToSync = false;
        } else {
            Logger2.log("Message data payload is EMPTY");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger2.log("Message Notification Body: " + remoteMessage.getNotification().getBody());
            needToSync = false;
        } else {
            Logger2.log("Message Notification is NULL");
        }

        if (needToSync) {
            // With a count of 1, whichever callback fires first, success or error, releases await;
            // an interrupt ends the wait silently.
            final CountDownLatch latch = new CountDownLatch(1);
            new PollRequest().withSkipNew().execute(response -> countDownOnSuccess(latch, response), error -> countDownOnError(latch, error));
            try {
                latch.await();
            } catch (InterruptedException e) {

            }
        }
    }

    private static void countDownOnError(CountDownLatch latch, VolleyError error) {
        latch.countDown();
    }

    private static void countDownOnSuccess(CountDownLatch latch, JSONObject response) {
        latch.countDown();
    }

    private void handleDataMessage(Map<String, String> map) {
        // The "f" value selects the action; a missing or unknown type does nothing.
        String type = map.get("f");

        if ("deleted".equals(type)) {
            String tid = map.get("thread_id");

            try {
                // A missing or non-numeric thread_id throws here and is swallowed below, so that
                // push is ignored.
                long threadId = Long.parseLong(tid);

                MessageThread thread = MessageDatabase.getMessageThread(threadId);
                if (thread == null) {
                    return;
                }

                // The thread is marked deleted in memory, saved through updateThreadType as a
                // one-element list, and then listeners are told to reload.
                thread.last_type = MessageThread.TYPE_DELETED;
                ArrayList<MessageThread> deleted = new ArrayList<MessageThread>(1);
                deleted.add(thread);

                MessageDatabase.updateThreadType(deleted);
                GlobalApplication.postEvent(new ThreadListChangedEvent());

            } catch (Exception e) {
            }

        } else if ("test".equals(type)) {
            GlobalApplication.postEvent(new TestPushEvent());
        } else if ("myturn".equals(type)) {
            // A missing or unparsable "i" falls back to 0, and any id that is not positive is
            // ignored.
            long threadId = MiscUtils.parseLongOr(map.get("i"), 0L);
            if (threadId > 0) {
                new GetThreadRequest(threadId).execute(null, null);
            }
        } else if ("oc_chat".equals(type)) {
            // A missing key or bad encoding makes decodeUrl return null, which skips the
            // notification.
            String msg = decodeUrl(map.get("oc_msg"));
            if(msg != null) {
                ChatNotifier.show(msg, IntroActivity.getEntryIntent());
            }
            // Posted even when no notification was shown.
            GlobalApplication.postEvent(new OneChatPushEvent());
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }

    /**
     * Decodes as UTF-8, so "a%20b" and "a+b" both give "a b"; any failure, including null input,
     * returns null.
     */
    private static String decodeUrl(String enc) {
        try {
            return URLDecoder.decode(enc, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
