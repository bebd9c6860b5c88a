/*
 * Shows one message thread and sends replies to it. onCreate reads the thread id from the intent
 * and loads the thread from MessageDatabase, closing at once if it is gone. A worker thread then
 * loads recent messages, marks the thread read and hands control back to refreshChat on the UI
 * thread, which sets the title and draws the room; threads above 1000 also fetch a chat log whose
 * country is used when redrawing. Replies go through sendMessage and sendReply to a ReplyRequest,
 * while resend and send-new go through sendAgain. The static callbacks outlive the room and write
 * their outcome to MessageDatabase and to the shared pendingReplies map.
 */
package net.valrivio.sail.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.igaworks.adbrix.IgawAdbrix;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;

import net.valrivio.sail.Analytics;
import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.ad.AdBannerView;
import net.valrivio.sail.ad.ChatRoomView;
import net.valrivio.sail.activity.gallery.ImagePickerLauncher;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.ChatRoomUtil;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.Message;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.events.ThreadListChangedEvent;
import net.valrivio.sail.request.ChatLogRequest;
import net.valrivio.sail.request.UserInfoRequest;
import net.valrivio.sail.request.ReadThreadRequest;
import net.valrivio.sail.request.ReplyRequest;
import net.valrivio.sail.request.SendMessageRequest;
import net.valrivio.sail.request.SendNewMessageRequest;
import net.valrivio.sail.request.ThreadDeleter;
import net.valrivio.sail.request.ThreadListRequest;
import net.valrivio.sail.ui.MiscUtils;
import net.valrivio.sail.view.MessageDialogs;

import org.json.JSONObject;

/**
 * Most methods use thread without a null check, so they rely on onCreate having found it; when it
 * is missing the activity finishes before anything else is set up.
 */
public class ChatRoomActivity extends ToolbarActivity {
    /**
     * Builds an explicit intent from the application context, so no activity is needed to open a
     * room; the "thread_id" extra is the one onCreate reads back.
     */
    public static Intent newIntent(long threadId) {
        return new Intent(GlobalApplication.appContext, ChatRoomActivity.class).putExtra("thread_id", threadId);
    }

    /**
     * Holds Long.MIN_VALUE when the intent carries no extra. That value is still passed to
     * getMessageThread, and the menu treats it like any id of zero or below.
     */
    private long threadId;

    public long getThreadId() {
        return threadId;
    }

    /**
     * Set once in onCreate and not reassigned. It is the thread row as it was when the room
     * opened, so fields such as last_type and last_time can lag behind later database writes.
     */
    private MessageThread thread;
    /**
     * Replaced from several background threads: the onCreate worker, the runAfterWrites task and
     * deleteOldMessages. Until the first load finishes it is null, which hides the menu.
     */
    private ArrayList<Message> messages;
    /**
     * Only the onCreate worker sets this, to the newest loaded message. It stays null when the
     * thread has no stored messages, and refreshChat then closes the room.
     */
    private Message lastMessage;
    /**
     * Stays null until handleThreadInfo gets an "ok" chat log. Before that, every showThread call
     * passes null.
     */
    private String country;
    private ChatRoomView chatView;
    private AdBannerView adBanner;
    private AttachChooser attachChooser;
    private ImagePickerLauncher galleryPicker;
    /**
     * The image picked from the gallery. sendReply attaches it, and it stays set until
     * clearCapturedFile runs.
     */
    private File capturedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatView = new ChatRoomView(this);
        setContentView(chatView.getContentView());

        galleryPicker = new ImagePickerLauncher(this);
        // A picked path becomes the pending attachment and is previewed in the view. An empty
        // reply is then allowed as long as this file is set.
        galleryPicker.setListener(new ImagePickerLauncher.PickListener() {
            @Override
            public void onPicked(String path) {
                capturedFile = new File(path);
                chatView.showImage(path);
                Logger2.log("onCaptured: " + path);
            }
        });

        threadId = getIntent().getLongExtra("thread_id", Long.MIN_VALUE);
        thread = MessageDatabase.getMessageThread(threadId);
        // finish() does not stop onCreate, so the return is needed to keep the loader thread and
        // the chat log request from running against a null thread.
        if (thread == null) {
            Toaster.showToast(R.string.delete_already, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        // Turned off only by the UI runnable the worker posts, after the list has been loaded and
        // marked read.
        chatView.setLoading(true);
        new Thread() {
            public void run() {
                // The read runs off the UI thread and keeps at most MAX_MESSAGES of the newest
                // messages.
                messages = MessageDatabase.getRecentMessageList(threadId, MAX_MESSAGES);
                if (messages != null && messages.size() > 0) {
                    lastMessage = messages.get(messages.size() - 1);
                    // A newest stored message whose time differs from the thread's last_time means
                    // the local list is out of step. A ThreadListRequest for this id is then sent
                    // with no listeners. Example: stored newest 100, thread last_time 120, so the
                    // request goes out.
                    if (lastMessage.creation_time != thread.last_time)
                        new ThreadListRequest(threadId).execute(null, null);
                }
                // Runs even when the list is empty, so opening a room always marks it read and
                // broadcasts HOME_UI so the home screen can redraw its unread state.
                MessageDatabase.readThread(threadId);
                sendBroadcast(new Intent("net.valrivio.sail.HOME_UI"));
                // The loading flag and the drawing must happen on the UI thread, so they are
                // posted back from the worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatView.setLoading(false);
                        refreshChat();
                    }
                });
            }
        }.start();

        IgawAdbrix.retention("chat_room");

        // Only ids above 1000 fetch a chat log. A failure leaves country null and the room as
        // first drawn.
        if (threadId > 1000) {
            final ChatRoomActivity chatRoom = this;
            ChatLogRequest request = new ChatLogRequest(threadId);
            request.execute(res -> chatRoom.handleThreadInfo(res), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    // errors are ignored here
                }
            });
        }
    }

    private void handleThreadInfo(JSONObject res) {
        // The response can arrive after the user has left, so a finishing room ignores it.
        if (isFinishing()) return;
        String result = res.optString("result");
        if (!"ok".equals(result)) {
            return;
        }

        // country is kept only on an "ok" result. Messages are then reloaded on the database's
        // thread, after the log's queued writes, and the room is redrawn with the country.
        country = res.optString("country");
        MessageDatabase.runAfterWrites(new Runnable() {
            @Override
            public void run() {
                messages = MessageDatabase.getRecentMessageList(threadId, MAX_MESSAGES);
                runOnUiThread(() -> showThread());
            }

            // The posted runnable can run after the room is closed, so isFinishing is checked
            // again before drawing.
            private void showThread() {
                if (isFinishing()) return;
                chatView.showThread(thread, messages, country);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplied on every resume so an orientation set elsewhere in the app takes effect when
        // the user comes back.
        setRequestedOrientation(UserPrefs.getInstance().getScreenOrientation());
        // thread and chatView can be null if onCreate finished early, so both are checked.
        // Read-only rooms refresh their read status each time they come to the front.
        if (thread != null && thread.isReadOnly() && chatView != null) {
            chatView.updateReadStatus(thread);
        }
    }

    private void refreshChat() {
        if (isFinishing()) return;
        // A thread with zero stored messages leaves lastMessage null, so such a room closes here
        // rather than being drawn empty.
        if (messages == null || thread == null || lastMessage == null) {
            finish();
            return;
        }

        final String user_name = thread.title;
        // The label is "pirate" for blocked threads and otherwise man or woman from is_man.
        // Example: id 0 gives only the notification string. An empty title gives "woman - app
        // name", and a title T gives "T (woman) - app name".
        final String alternativeTitle = getString(thread.isBlockedThread() ? R.string.pirate : (thread.is_man ? R.string.man : R.string.woman));
        String title = thread.thread_id <= 0 ? getString(R.string.notification) :
                TextUtils.isEmpty(user_name)
                        ? alternativeTitle + " - " + getString(R.string.app_name)
                        : user_name + " (" + alternativeTitle + ") - " + getString(R.string.app_name);
        setTitle(title);

        chatView.showThread(thread, messages, country);

        // Read-only rooms show their read status and are the only rooms that create the ad banner.
        // Writable rooms restore any failed reply text and send a ReadThreadRequest only when
        // something arrived after the user's last read time.
        if (thread.isReadOnly()) {
            chatView.updateReadStatus(thread);
            initAdBanner();

        } else {
            // This entry is put in by SendCallback.onErrorResponse and taken out when a later
            // response is handled, so it holds only text that failed at network level.
            final String pendingReply = pendingReplies.get(thread.thread_id);
            if (pendingReply != null)
                chatView.setMessageText(pendingReply);

            if (thread.last_time > thread.me_read_time) {
                new ReadThreadRequest(thread.thread_id).execute(null, null);
            }
        }
    }

    /**
     * Created only for read-only rooms, so onDestroy checks adBanner for null before removing it.
     */
    private void initAdBanner() {
        adBanner = new AdBannerView(findViewById(R.id.ad_frame));
    }

    @Override
    protected void onDestroy() {
        if (adBanner != null)
            adBanner.removeAdView();
        super.onDestroy();
    }

    /**
     * The load cap used by onCreate and handleThreadInfo. deleteOldMessages reloads without it.
     */
    private static final int MAX_MESSAGES = 300;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Threads with an id of zero or below get no room items. Each item uses its string
        // resource id as its item id, which onOptionsItemSelected switches on.
        if (threadId <= 0) return super.onCreateOptionsMenu(menu);
        menu.add(0, R.string.export, 0, R.string.export);
        menu.add(0, R.string.remove_log, 0, R.string.remove_log);
        menu.add(0, R.string.delete, 0, R.string.delete);
        // The report item is left out while UserPrefs reports a fatal error.
        if (!UserPrefs.getInstance().isFatalError())
            menu.add(0, R.string.report, 0, R.string.report);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false hides the menu until the worker has loaded messages, since the report
        // checks read messages and lastMessage.
        if (messages == null) return false;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.string.export:
                // Debug builds export the thread as JSON; others use the regular export.
                if (Logger2.DEBUG) {
                    ChatRoomUtil.exportJson(this, thread.thread_id);
                } else {
                    ChatRoomUtil.export(this, thread.thread_id);
                }
                return true;
            case R.string.remove_log:
                // Nothing is deleted until the user confirms the dialog.
                Toaster.showDialog(getString(R.string.remove_log), getString(R.string.remove_log_desc), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteOldMessages();
                    }
                });
                return true;
            // The room is left once the confirmed deletion completes.
            case R.string.delete:
                confirmDelete();
                return true;
            case R.string.report:

                // The report checks run in this order, and the first one that matches shows its
                // dialog and stops. A thread whose only message has writer_id of zero or below
                // cannot be reported.
                if (messages.size() == 1 && lastMessage.writer_id <= 0) {
                    Toaster.showDialog(getString(android.R.string.dialog_alert_title), "You cannot report this message.", null);
                    return true;
                }

                if (GlobalApplication.muted) {
                    Toaster.showDialog(getString(android.R.string.dialog_alert_title), getString(R.string.pirate_cannot_report), null);
                    return true;
                }

                if (thread.is_protected) {
                    Toaster.showDialog(getString(android.R.string.dialog_alert_title), getString(R.string.report_protected), null);
                    return true;
                }

                // Users for whom isKorean is true report on a separate screen with request code
                // 32, and onActivityResult closes the room when that screen returns RESULT_OK.
                // Everyone else gets the report dialog.
                if (UserPrefs.getInstance().getUser().isKorean()) {
                    startActivityForResult(ReportActivity.createIntent(threadId), 32);

                } else {
                    final ChatRoomActivity chatRoom = this;
                    MessageDialogs.showReportDialog(this, lastMessage, new ThreadDeleter.ThreadActionListener() {
                        // Created in onSuccess and dismissed in onResult. The dismiss is wrapped
                        // so that a null or detached dialog cannot stop the result from being
                        // handled.
                        ProgressDialog progressDialog;

                        @Override
                        public void onSuccess() {
                            progressDialog = ProgressDialog.show(ChatRoomActivity.this, null, getString(R.string.report), true, true);
                        }

                        @Override
                        public void onResult(JSONObject json) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ignore) {
                            }

                            String result = json.optString("result");
                            if (!"ok".equals(result)) {
                                // Uses the server's "message" when it is present and otherwise
                                // shows the result string itself. Either way the room is left once
                                // the dialog is confirmed.
                                String error_message = json.optString(json.has("message") ? "message" : "result");
                                Toaster.showDialog(
                                        getString(android.R.string.dialog_alert_title),
                                        "Report Error: " + error_message,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                chatRoom.onBackPressed();
                                            }
                                        });
                            } else {
                                Toaster.showToast(R.string.report_result, Toast.LENGTH_SHORT);
                                chatRoom.onBackPressed();
                            }
                        }
                    });
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void confirmDelete() {
        // lastMessage identifies what gets deleted. onComplete leaves the room through
        // onBackPressed.
        MessageDialogs.confirmDelete(this, lastMessage, new MessageDialogs.MessageActionListener() {
            @Override
            public void onComplete(Message message) {
                ChatRoomActivity.this.onBackPressed();
            }
        });
    }

    private void deleteOldMessages() {
        new Thread() {
            public void run() {
                // The database work and the reload run on a new thread. Only the redraw is posted
                // back to the UI thread.
                MessageDatabase.deleteOldMessages(thread.thread_id, 10);
                // Reloads the whole list, not capped at MAX_MESSAGES, and redraws the room with it.
                messages = MessageDatabase.getMessageList(thread.thread_id);
                runOnUiThread(() -> chatView.showThread(thread, messages, country));
                Toaster.showToast(R.string.remove_log_result, Toast.LENGTH_SHORT);
            }
        }.start();
    }

    public void resendMessage() {
        // A deleted thread starts a new conversation, and any other thread resends into the same
        // one. Both paths pass a pearl check and end in showSendAgainDialog, which picks its
        // wording from the same last_type test.
        if (thread.last_type == MessageThread.TYPE_DELETED)
            showSendNewDialog();
        else {
            MessageDialogs.checkPearlsThenRun(this, getString(R.string.send_again), "send_message_again",
                    getString(R.string.send_again_desc), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showSendAgainDialog();
                        }
                    });
        }
    }

    public void checkLastTime() {
        // The stored value is a per-thread time in milliseconds, written by requestLastTimeCheck,
        // with zero or less meaning no earlier check. A check already made today shows a dialog
        // and sends nothing.
        final long last_request = UserPrefs.getInstance().getLastRequestTime(thread.thread_id);
        String message = getString(R.string.check_last_time_desc);
        if (DateUtils.isToday(last_request)) {
            Toaster.showDialog(getString(R.string.check_last_time), getString(R.string.check_last_time_today), null);
            return;
        } else if (last_request > 0L)
            message += "\n\n" + getString(R.string.check_last_time_last_result, MiscUtils.formatDayOrDate(last_request));

        MessageDialogs.checkPearlsThenRun(this, getString(R.string.check_last_time), "check_user_info",
                message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestLastTimeCheck();
                    }
                });
    }

    private void requestLastTimeCheck() {
        // The user being looked up is the thread's other party, to_id, not the thread id.
        final long account_id = thread.to_id;
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.check_last_time_loading));
        // the result is shown only after this thread ends, so the progress dialog stays up at least two seconds
        Thread waiter = new Thread() {
            @Override
            public void run() {
                Logger2.log("sleep.. 1");
                SystemClock.sleep(1000);
                Logger2.log("sleep.. 2");
                SystemClock.sleep(1000);
                Logger2.log("go!!");
            }
        };
        waiter.start();
        UserInfoRequest request = new UserInfoRequest(account_id, thread.thread_id);
        request.execute(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // The Volley listener is untyped, so the response is cast to the JSONObject the
                // request delivers.
                handleLastTimeResponse((JSONObject) response);
            }

            public void handleLastTimeResponse(final JSONObject json) {
                new Thread() {
                    public void run() {
                        Logger2.log("current thread = " + currentThread());
                        try {
                            // Joining the waiter keeps the result from showing until both 1 second
                            // sleeps are over. This is done on a new thread so the response
                            // callback itself does not block.
                            waiter.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        progressDialog.dismiss();

                        String result = json.optString("result");
                        if ("ok".equals(result)) {
                            JSONObject user = json.optJSONObject("user");
                            // The "last_request" time is shown and also stored per thread, so that
                            // checkLastTime can show it next time or skip a second check on the
                            // same day.
                            long last_request = user.optLong("last_request");
                            Toaster.showDialog(null,
                                    getString(R.string.check_last_time_result, MiscUtils.formatDayOrDate(last_request)), null);
                            UserPrefs.getInstance().setLastRequestTime(thread.thread_id, last_request);

                        } else if ("need perl".equals(result)) {
                            Toaster.showDialog(null,
                                    getString(R.string.not_enough_pearl), null);

                        } else {
                            Toaster.showDialog(null,
                                    getString(R.string.check_last_time_failed) + "\nerror code: " + result, null);
                        }
                    }
                }.start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error closes the progress dialog at once, without waiting for the
                // waiter thread.
                progressDialog.dismiss();
                Toaster.showDialog(null,
                        getString(R.string.check_last_time_failed), null);
            }
        });

    }

    public void openAttachment() {
        // The gallery opens directly under any of these conditions. Otherwise the AttachChooser is
        // created once and reused.
        boolean needDirectGallery = UserPrefs.getInstance().isFatalError() ||
                UserPrefs.getInstance().isPhotoEnabled() ||
                (thread != null && thread.isPhotoThread());
        // galleryPicker is created in onCreate, so it is always present here. The chooser is made
        // on first use only.
        if (needDirectGallery) {
            galleryPicker.launch();
        } else {
            if (attachChooser == null) attachChooser = new AttachChooser(this);
            attachChooser.launch();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker sees every result first and returns true when it consumed it. Code 32 is the
        // report screen started from the menu.
        if (galleryPicker.handleResult(requestCode, resultCode, data)) return;
        if (requestCode == 32 && resultCode == RESULT_OK) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showSendNewDialog() {
        MessageDialogs.checkPearlsThenRun(this, getString(R.string.send_newly), "send_message_new",
                getString(R.string.send_new_desc), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSendAgainDialog();
                    }
                });
    }

    private void showSendAgainDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (thread.last_type != MessageThread.TYPE_DELETED) {
            builder.setTitle(R.string.send_again);
            builder.setMessage(R.string.send_again_msg);
        } else {
            builder.setTitle(R.string.send_newly);
            builder.setMessage(R.string.send_new_msg);
        }
        // The entered text is trimmed before it is sent. Text that is only spaces becomes empty,
        // and sendAgain rejects it.
        final EditText input = new EditText(this);
        builder.setView(input);
        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendAgain(input.getText().toString().trim());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void sendMessage(final String text) {
        // Empty text is accepted only when an image is attached. Example: "" with a picked image
        // goes through, while "" alone shows too_short.
        if (text.length() < 1 && capturedFile == null) {
            Toaster.showToast(R.string.too_short, Toast.LENGTH_SHORT);
            return;
        }

        // With the confirm-before-send setting on, the reply goes out only from the OK button.
        // Cancel drops it without changing anything.
        if (UserPrefs.getInstance().isPopupToSend()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.send);
            builder.setMessage(R.string.send_confirm);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    sendReply(text);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            sendReply(text);
        }
    }

    private void sendReply(String text) {
        // Threads that are missing or have an id below 1000 cannot be replied to.
        if (thread == null || thread.thread_id < 1000) {
            Toaster.show(getString(R.string.cannot_reply));
            return;
        }
        IgawAdbrix.retention("chat_room_reply");
        // The thread is marked 4 and sending is disabled before the request. Every callback
        // outcome moves the mark on: 0 on success or "already sent", 5 on "no thread", 2 on other
        // failures, "blocked" included.
        chatView.setSendEnabled(false);
        MessageDatabase.markThreadAs(thread.thread_id, MessageThread.TYPE_TRY_TO_SENDING);
        Toaster.showToast(R.string.send_try, Toast.LENGTH_SHORT);
        SendCallback callback = new SendCallback(text, thread);
        // capturedFile may be null, which sends text only. The callback is a static class that
        // uses only the application context, since it runs after the room has been left.
        new ReplyRequest(text, thread).setImageFile(capturedFile).execute(callback, callback);
        try {
            // The room is left as soon as the request is queued, and any exception from doing so
            // is swallowed so the send still counts as started.
            onBackPressed();
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onPause() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The content view's window token identifies the window, so the keyboard is hidden before
        // the room goes into the background.
        imm.hideSoftInputFromWindow(chatView.getContentView().getWindowToken(), 0);
        super.onPause();
    }

    // reply text whose sending failed, by thread id; put back into the input when the room is shown again
    private static LongSparseArray<String> pendingReplies = new LongSparseArray<String>();

    public void sendAgain(final String text) {
        if (text.length() < 1) {
            Toaster.showToast(R.string.too_short, Toast.LENGTH_SHORT);
            return;
        }

        Toaster.showToast(R.string.send_try, Toast.LENGTH_SHORT);
        // A thread that still exists is resent to its own id, and it is marked as sending first. A
        // deleted thread starts a new message to to_id and gets no mark, since its old id is no
        // longer used.
        if (thread.last_type != MessageThread.TYPE_DELETED) {
            ReplyCallback listener = new ReplyCallback(text, thread.thread_id);
            MessageDatabase.markThreadAs(thread.thread_id, MessageThread.TYPE_TRY_TO_SENDING);
            new SendMessageRequest(text, thread.thread_id).execute(listener, listener);
            Analytics.getInstance(GlobalApplication.appContext).track("Message", "Write", "ReplyAgain", 1);

        } else {
            NewMessageCallback newCallback = new NewMessageCallback(text, thread);
            new SendNewMessageRequest(text, thread.to_id).execute(newCallback, newCallback);
            Analytics.getInstance(GlobalApplication.appContext).track("Message", "Write", "Newly", 1);
        }

        // The room closes right after the request is queued. The callbacks report the outcome
        // through toasts and database writes.
        finish();
    }

    /**
     * Used for resends into an existing thread. Every outcome marks the thread TYPE_WAIT_REPLY,
     * and only an "ok" result whose positive thread_id exists locally stores the message.
     * writer_id -1 is the value this file gives to the user's own messages.
     */
    static class ReplyCallback implements Response.ErrorListener, Response.Listener {
        Message message = new Message();

        @Override
        public void onResponse(Object response) {
            handleResponse((JSONObject) response);
        }

        public ReplyCallback(String text, long thread_id) {
            message.message = text;
            message.thread_id = thread_id;
            message.writer_id = -1;
        }

        public void handleResponse(JSONObject json) {
            String result = json.optString("result");

            if ("ok".equals(result)) {
                Toaster.showToast(R.string.send_good, Toast.LENGTH_SHORT);
                MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_WAIT_REPLY);

                long thread_id = json.optLong("thread_id");
                long creation_time = json.optLong("creation_time");
                if (thread_id <= 0) return;

                MessageThread thread = MessageDatabase.getMessageThread(thread_id);
                if (thread == null) return;

                // The stored copy counts as read and uses the server's creation_time, not the
                // device clock.
                message.is_read = true;
                message.creation_time = creation_time;
                MessageDatabase.addMessage(message);

            } else if ("no target user".equals(result)) {
                MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_WAIT_REPLY);
                Logger2.logError("no target user");

            } else if ("no user".equals(result)) {
                MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_WAIT_REPLY);

            } else if ("toast".equals(result)) {
                MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_WAIT_REPLY);
                String toast_message = json.optString("toast_message");
                if (toast_message != null) {
                    Toaster.show(toast_message, Toast.LENGTH_LONG);
                }

            } else {
                MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_WAIT_REPLY);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger2.logError("send failed");
            Context context = GlobalApplication.appContext;
            Toaster.show(context.getString(R.string.fail_2), Toast.LENGTH_SHORT);
            MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_WAIT_REPLY);
            GlobalApplication.postEvent(new ThreadListChangedEvent());
        }
    }

    /**
     * Used for a new message to a deleted thread's other party. The thread id it stores under
     * comes from the response, so the message lands in the thread the server created, and the old
     * thread only supplies is_man. Failures change nothing in the database.
     */
    private static class NewMessageCallback implements Response.ErrorListener, Response.Listener {
        private Message message = new Message();
        private MessageThread thread;

        @Override
        public void onResponse(Object response) {
            handleResponse((JSONObject) response);
        }

        public NewMessageCallback(String text, MessageThread thread) {
            message.message = text;
            message.writer_id = -1;
            this.thread = thread;
        }

        public void handleResponse(JSONObject json) {
            String result = json.optString("result");

            if ("ok".equals(result)) {
                Toaster.showToast(R.string.send_good, Toast.LENGTH_SHORT);

                long thread_id = json.optLong("thread_id");
                long creation_time = json.optLong("creation_time");

                message.thread_id = thread_id;
                message.creation_time = creation_time;
                message.is_man = thread.is_man;
                message.is_read = true;
                MessageDatabase.addMessage(message);
                MessageDatabase.markThreadAs(thread_id, MessageThread.TYPE_WAIT_REPLY);

            } else if ("need perl".equals(result)) {
                Toaster.showToast(R.string.not_enough_pearl, Toast.LENGTH_LONG);

            } else {
                Toaster.showToast(R.string.send_new_failed, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Toaster.showToast(R.string.send_new_failed, Toast.LENGTH_LONG);
            GlobalApplication.postEvent(new ThreadListChangedEvent());
        }
    }

    /**
     * Handles replies sent from the room. Only the values it needs are copied from the thread at
     * construction, so the callback does not use the activity. Any handled response first clears
     * the thread's entry in pendingReplies, so only a network error keeps the text for restoring.
     */
    public static class SendCallback implements Response.ErrorListener, Response.Listener {
        private final String text;
        private final Message message;

        @Override
        public void onResponse(Object response) {
            handleResponse((JSONObject) response);
        }

        public SendCallback(String text, MessageThread thread) {
            this.text = text;
            message = new Message();
            message.thread_id = thread.thread_id;
            message.writer_id = -1;
            message.is_to_bits = thread.is_to_bits;
            message.ship_type = thread.ship_type;
        }

        public void handleResponse(JSONObject json) {
            Context context = GlobalApplication.appContext;

            pendingReplies.remove(message.thread_id);
            String result = json.optString("result");

            if ("ok".equals(result)) {
                Toaster.showToast(R.string.send_good, Toast.LENGTH_SHORT);
                MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_WAIT_REPLY);

                long thread_id = json.optLong("thread_id");
                long creation_time = json.optLong("creation_time");
                if (thread_id <= 0) return;

                MessageThread thread = MessageDatabase.getMessageThread(thread_id);
                if (thread == null) return;

                // Returns null when "url" is absent, and isEmpty treats null and "" the same. A
                // present URL means an image was sent.
                String photoUrl = json.optString("url", null);
                if (TextUtils.isEmpty(photoUrl)) {
                    message.message = text;
                } else {
                    // An image reply is stored as a JSON body. Example: url U with text "hi" gives
                    // {"url":"U","message":"hi"}, while empty text gives {"url":"U"} with no
                    // message key.
                    JSONObject content = new JSONObject();
                    try {
                        content.put("url", photoUrl);
                        if (!TextUtils.isEmpty(text)) {
                            content.put("message", text);
                        }
                    } catch (Exception ignore) {
                    }
                    message.message = content.toString();
                }

                message.is_read = true;
                message.creation_time = creation_time;
                MessageDatabase.addMessage(message);

            } else if ("no target user".equals(result)) {
                MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_FAIL_TO_REPLY);
                Logger2.logError("no target user");

            } else if ("no user".equals(result)) {
                MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_FAIL_TO_REPLY);

            } else if ("toast".equals(result)) {
                MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_FAIL_TO_REPLY);
                String toast_message = json.optString("toast_message");
                if (toast_message != null) {
                    Toaster.show(toast_message, Toast.LENGTH_LONG);
                }

            } else if ("blocked".equals(result)) {
                MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_FAIL_TO_REPLY);
                // A blocked_time of zero or less leaves only the failure mark with no dialog. A
                // positive value is read as epoch milliseconds and shown in Timestamp's date-time
                // form.
                long blockedTime = json.optLong("blocked_time");
                if (blockedTime > 0) {
                    String readableTime = new Timestamp(blockedTime).toString();
                    Toaster.showDialog(context.getString(R.string.notification), context.getString(R.string.you_are_blocked, readableTime), null);
                }

            } else if ("no thread".equals(result)) {
                // "no thread" marks the thread TYPE_DELETED, which is what makes resendMessage
                // offer a new message later.
                MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_DELETED);

            } else if ("already sent".equals(result)) {
                Toaster.showToast(R.string.already_sent, Toast.LENGTH_LONG);
                // For a duplicate, the server's own copy is decoded and stored instead of the
                // local text.
                Message previous = Message.decode(json);
                MessageDatabase.addMessage(previous);
                MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_WAIT_REPLY);

            } else {
                MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_FAIL_TO_REPLY);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger2.logError("send failed");
            // Kept by thread id so refreshChat can put the text back into the input when the room
            // is opened again.
            pendingReplies.put(message.thread_id, text);
            Context context = GlobalApplication.appContext;
            Toaster.show(context.getString(R.string.fail_2), Toast.LENGTH_SHORT);
            MessageDatabase.markThreadAs(message.thread_id, MessageThread.TYPE_FAIL_TO_REPLY);
            GlobalApplication.postEvent(new ThreadListChangedEvent());
        }

    }

    public void clearCapturedFile() {
        // Drops the pending image so the next reply is sent without an attachment.
        capturedFile = null;
    }

    public void openCafeWriter() {
        // The other app is opened through a custom URI, given the user's own id and the thread's
        // to_id.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("com.example.cafe://write_find_people"));
        intent.putExtra("sail_id", UserPrefs.getInstance().getUserId());
        intent.putExtra("to_id", thread.to_id);

        try {
            startActivity(intent);
        } catch (Exception e) {
            Toaster.showDialog(this, null, "카페앱이 설치되어있지 않습니다. 마켓에서 다운로드 받으세요~", "마켓 가기", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse("market://details?id=com.example.cafe");
                    intent.setData(content_url);
                    startActivity(intent);
                }
            }, "닫기", null);
        }
    }

    @Override
    protected String getScreenPath() {
        return "/chatroom";
    }
}
