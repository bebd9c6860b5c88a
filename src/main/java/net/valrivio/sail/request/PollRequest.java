/*
 * Polls /get for new messages and acts on the server's result. An "empty" or "blocked" reply
 * updates the mute deadline, and "report_thread" fires a ReportThreadRequest on a new thread. An
 * "ok" reply runs incoming messages through parseMessages, which drops spam or ignored writers and
 * asks the server to delete their threads. The remaining messages are handled by thread id: system
 * messages may become delete-reason entries, and negative threads get their image preloaded. The
 * rest are stored as unread, followed by a notification, badge update, home broadcast and
 * ThreadListChangedEvent.
 */
package net.valrivio.sail.request;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;

import net.valrivio.sail.AdNetworks;
import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.Message;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.events.ThreadListChangedEvent;
import net.valrivio.sail.config.SpamWordPrefs;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.service.BadgeCountSender;
import net.valrivio.sail.ui.UiRefresher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polling.
 */
public class PollRequest extends JsonRequest<JSONObject> {

    @Override
    public JSONObject parseResponse(JSONObject jsonObject) {
        return processResponse(jsonObject);
    }

    /**
     * Adds skip_new=true and returns this so it can be chained before execute.
     */
    public PollRequest withSkipNew() {
        putParam("skip_new", true);
        return this;
    }

    public JSONObject processResponse(JSONObject resp) {
        final Context context = GlobalApplication.appContext;

        String result = resp.optString("result");
        if ("empty".equals(result)) {
            long blockedTime = resp.optLong("blocked_time");
            GlobalApplication.setMuteUntil(blockedTime);
        } else if ("report_thread".equals(result)) {
            // Defaults to -1 when missing, so a reply without a positive thread_id does nothing
            // more.
            long threadId = resp.optLong("thread_id", -1);
            Logger2.log("thread_id is " + threadId);
            if (threadId <= 0) {
                return resp;
            }

            // The report is started from a separate thread with no listeners, so its outcome is
            // not observed here.
            new Thread() {
                @Override
                public void run() {
                    new ReportThreadRequest(threadId).execute(null, null);
                }
            }.start();


        } else if ("blocked".equals(result)) {
            long blockedTime = resp.optLong("blocked_time");
            GlobalApplication.setMuteUntil(blockedTime);

        } else if ("ok".equals(result)) {
            // An ok reply with no surviving messages returns here, skipping the notification,
            // broadcast and event below.
            ArrayList<Message> messages = parseMessages(resp);
            if (messages.size() == 0) {
                return resp;
            }

            Iterator<Message> it = messages.iterator();
            while (it.hasNext()) {
                Message m = it.next();
                // A system message whose body starts with '{' and parses with thread_id and
                // delete_reason becomes a delete-reason entry for that thread and is removed from
                // the list. One that fails to parse stays in the list.
                if (m.thread_id == 0) {
                    // system message
                    if (m.message == null) {
                        continue;
                    }
                    if (m.message.length() > 1 && m.message.charAt(0) == '{') {
                        try {
                            JSONObject obj = new JSONObject(m.message);
                            final long deletedThreadId = obj.getLong("thread_id");
                            final String errCode = obj.getString("delete_reason");
                            Message m2 = new Message();
                            m2.thread_id = deletedThreadId;
                            m2.creation_time = System.currentTimeMillis();
                            m2.message = "[System] " + context.getString(R.string.delete_reason) + ": " + errCode;
                            MessageDatabase.addDeleteReason(m2);
                            it.remove();
                        } catch (Exception ex) {
                        }
                    }
                } else if (m.thread_id < 0) {
                    // preload the attached image
                    if (m.message == null) {
                        continue;
                    }
                    // For negative thread ids, a JSON body with a non-empty image field only
                    // triggers a cache preload; the message itself is kept.
                    if (m.message.length() > 1 && m.message.charAt(0) == '{') {
                        try {
                            JSONObject obj = new JSONObject(m.message);
                            final String image = obj.optString("image");
                            if (!TextUtils.isEmpty(image)) {
                                ImageLoader.getInstance().loadImage(image, null);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            // May be empty now if every message was a converted system message; then no
            // notification is shown, but the broadcast and event below still run.
            if (messages.size() > 0) {
                MessageDatabase.init();
                int iconType = UserPrefs.getInstance().getIconNotiIndex();
                // The default icon comes from the user's chosen index into NOTI_ICONS.
                int icon = AdNetworks.NOTI_ICONS[iconType];
                MessageDatabase.addUnreadMessages(messages);
                // Only a single new message, with the auto icon setting on, can swap in its
                // thread's ship image. This happens only for thread ids above 1000 or at most 0
                // that exist locally.
                if (messages.size() == 1 && UserPrefs.getInstance().isIconNotificationAuto()) {
                    Message m = messages.get(0);
                    MessageThread mt = null;
                    if (m.thread_id > 1000 || m.thread_id <= 0) {
                        mt = MessageDatabase.getMessageThread(m.thread_id);
                        if (mt != null) {
                            Logger2.logError("!!!!!!!!!!!!!!!! mt ship = " + mt.ship_type);
                            icon = mt.getShipImageResource(true);
                        }
                    }
                }

                int unreadThreads = MessageDatabase.getUnreadThreadCount();

                // latest largeicon
                Bitmap largeIcon = null;
                try {
                    Message m = messages.get(0);
                    // The large icon reflects the first message; running out of memory leaves it
                    // null after a gc request.
                    int resId = MessageThread.getShipImageResource(m.thread_id, m.ship_type, false);
                    largeIcon = BitmapFactory.decodeResource(context.getResources(), resId);
                } catch(OutOfMemoryError e) {
                    System.gc();
                } catch (Exception e) {
                    Logger2.logError(e);
                }

                GlobalApplication.showMessageNotification(icon, unreadThreads, largeIcon);
                UiRefresher.notifyUser();
                BadgeCountSender.sendBadgeCount(context, unreadThreads);
            }

            // Sent for every ok reply that had messages, even when all of them were consumed as
            // system messages.
            Intent i = new Intent("net.valrivio.sail.HOME_UI");
            i.putExtra("makeToast", true);
            context.sendBroadcast(i);

            GlobalApplication.postEvent(new ThreadListChangedEvent());

        }
        return resp;
    }

    /**
     * Decodes the messages array, skipping non-object entries. Because && binds tighter than ||, a
     * message is dropped when it is spam (checked only if a spam list exists) or when its writer
     * is ignored. Each dropped message adds its thread id to a single delete request.
     */
    private static ArrayList<Message> parseMessages(JSONObject resp) {
        ArrayList<Message> messages = new ArrayList<>();

        JSONArray a = resp.optJSONArray("messages");
        if (a == null) {
            return messages;
        }

        int numMessages = a.length();
        if (numMessages == 0) {
            return messages;
        }

        ArrayList<String> SPAM_LIST = SpamWordPrefs.getInstance().getWords();
        final boolean useSpamList = SPAM_LIST != null && SPAM_LIST.size() > 0;

        ArrayList<MessageThread> deleteList = new ArrayList<>();
        for (int i = 0; i < numMessages; i++) {
            JSONObject obj = a.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            Message m = Message.decode(obj);
            if (useSpamList && isFiltered(m, SPAM_LIST) || GlobalApplication.isIgnoredId(m.writer_id)) {
                MessageThread mt = new MessageThread();
                mt.thread_id = m.thread_id;
                deleteList.add(mt);
            } else {
                messages.add(m);
            }
        }

        if (deleteList.size() > 0) {
            // Runs with null listeners, so the delete result is not checked.
            new DeleteThreadRequest(deleteList).execute(null, null);
        }

        return messages;
    }

    /**
     * A null body counts as spam, and a message in a thread already stored locally is never spam.
     * Otherwise any non-empty word contained in the body marks it: with the list ["buy"], "buy
     * now" in a new thread is filtered, but the same text in a known thread is kept.
     */
    private static boolean isFiltered(Message m, ArrayList<String> spamList) {
        String msg = m.message;
        if (msg == null) {
            return true;
        }

        MessageThread mt = MessageDatabase.getMessageThread(m.thread_id);
        if (mt != null) {
            return false;
        }

        for (String s : spamList) {
            if (s == null || s.length() == 0) {
                continue;
            }
            if (msg.contains(s)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected String getPath() {
        return "/get";
    }
}
