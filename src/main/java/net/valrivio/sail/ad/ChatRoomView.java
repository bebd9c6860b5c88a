package net.valrivio.sail.ad;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.R;
import net.valrivio.sail.activity.ChatRoomActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.Message;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.request.GetReadTimeRequest;
import net.valrivio.sail.ui.BackgroundHelper;
import net.valrivio.sail.ui.MiscUtils;
import net.valrivio.sail.view.MessageDialogs;
import net.valrivio.sail.view.MessageListView;

import org.json.JSONObject;

/**
 * Views of one chat room (R.layout.chatroom). Writable threads show the input bar; read-only
 * threads show their status with the paid actions instead. Every action is handed back to the
 * activity.
 */
public class ChatRoomView {
    private final ChatRoomActivity activity;
    private final View contentView;
    private final MessageListView listView;
    private final MessageListView.MessageAdapter adapter;
    private final TextView headerText;
    private final View loadingView;

    private final View inputWindow;
    private final EditText messageInput;
    private final View sendButton;
    private final View imageWrapper;
    private final ImageView image;

    private final View readOnlyWindow;
    private final TextView readStatus;
    private final TextView resendButton;
    private final View checkTimeButton;
    private final View cafeButton;

    public ChatRoomView(ChatRoomActivity chatRoomActivity) {
        this.activity = chatRoomActivity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(R.layout.chatroom, null);

        // Same background rule as the report view: the user's background, or a plain colour.
        View backgroundView = contentView.findViewById(R.id.background);
        if (UserPrefs.getInstance().isBackground()) {
            BackgroundHelper.applyCurrentBackground(backgroundView);
        } else {
            backgroundView.setBackgroundColor(0xFF3A3A41);
        }

        listView = (MessageListView) contentView.findViewById(android.R.id.list);
        View headerLayout = inflater.inflate(R.layout.chatroom_header, null);
        headerText = (TextView) headerLayout.findViewById(R.id.header_text);
        headerText.setVisibility(View.GONE);
        // The header is added before setAdapter, which older platform versions require.
        listView.addHeaderView(headerLayout, null, false);
        adapter = new MessageListView.MessageAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition skips the header, so the position needs no adjusting.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Message) {
                    MessageDialogs.showMessageMenu(activity, adapter, (Message) item);
                    return true;
                }
                return false;
            }
        });

        loadingView = contentView.findViewById(R.id.loading);

        inputWindow = contentView.findViewById(R.id.input_window);
        messageInput = (EditText) contentView.findViewById(R.id.message_write);
        sendButton = contentView.findViewById(R.id.message_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity checks the length, so whitespace-only text counts as too short.
                activity.sendMessage(messageInput.getText().toString().trim());
            }
        });
        contentView.findViewById(R.id.attach_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openAttachment();
            }
        });

        imageWrapper = contentView.findViewById(R.id.image_wrapper);
        image = (ImageView) imageWrapper.findViewById(R.id.image);
        imageWrapper.setVisibility(View.GONE);
        imageWrapper.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the preview also drops the file, so the next send is text-only.
                GlobalApplication.getImageLoader().cancelDisplayTask(image);
                image.setImageBitmap(null);
                imageWrapper.setVisibility(View.GONE);
                activity.clearCapturedFile();
            }
        });

        readOnlyWindow = contentView.findViewById(R.id.read_only_window);
        readStatus = (TextView) contentView.findViewById(R.id.read_status);
        resendButton = (TextView) contentView.findViewById(R.id.resend_btn);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.resendMessage();
            }
        });
        checkTimeButton = contentView.findViewById(R.id.check_time_btn);
        checkTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.checkLastTime();
            }
        });
        cafeButton = contentView.findViewById(R.id.cafe_btn);
        cafeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openCafeWriter();
            }
        });
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Shows the picked file above the input bar. The close button clears it again.
     */
    public void showImage(String path) {
        GlobalApplication.getImageLoader().cancelDisplayTask(image);
        GlobalApplication.getImageLoader().displayImage("file://" + path, image);
        imageWrapper.setVisibility(View.VISIBLE);
    }

    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Draws the messages and switches between the input bar (writable threads) and the status
     * bar (read-only threads). The country line is shown only when the server has sent one.
     */
    public void showThread(MessageThread thread, ArrayList<Message> messages, String country) {
        if (TextUtils.isEmpty(country)) {
            headerText.setVisibility(View.GONE);
        } else {
            headerText.setText(activity.getString(R.string.partner_country, country));
            headerText.setVisibility(View.VISIBLE);
        }

        adapter.setMessages(messages);
        listView.setSelection(adapter.getCount());

        if (thread.isReadOnly()) {
            inputWindow.setVisibility(View.GONE);
            imageWrapper.setVisibility(View.GONE);
            // Status and paid actions are for server threads (ids above 1000); notice threads
            // show the messages only.
            readOnlyWindow.setVisibility(thread.thread_id > 1000 ? View.VISIBLE : View.GONE);
            readStatus.setText(getStatusText(thread));

            // A deleted thread (5) is sent a new message instead of another one in the same
            // thread, and its partner may be looked for in the cafe.
            resendButton.setText(thread.last_type == MessageThread.TYPE_DELETED ? R.string.send_newly : R.string.send_again);
            checkTimeButton.setVisibility(thread.to_id > 0 ? View.VISIBLE : View.GONE);
            cafeButton.setVisibility(thread.last_type == MessageThread.TYPE_DELETED ? View.VISIBLE : View.GONE);
        } else {
            readOnlyWindow.setVisibility(View.GONE);
            inputWindow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the thread state and asks the server when the partner last read the thread. The read
     * time is stored as other_read_time, and the status line is redrawn with it.
     */
    public void updateReadStatus(final MessageThread thread) {
        readStatus.setText(getStatusText(thread));
        if (thread.thread_id <= 1000) return;

        new GetReadTimeRequest(thread.thread_id).execute(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                long time = json.optLong("time");
                if (!"ok".equals(json.optString("result")) || time <= 0) return;

                thread.other_read_time = time;
                MessageDatabase.updateThread(thread);
                readStatus.setText(getStatusText(thread));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // the status line keeps the stored read time
            }
        });
    }

    private String getStatusText(MessageThread thread) {
        String status = thread.getTypeString(activity);
        // The partner has read the thread once the read time reaches its last message.
        if (thread.other_read_time > 0 && thread.other_read_time >= thread.last_time) {
            status += " | " + activity.getString(R.string.read_by_partner, MiscUtils.formatDayOrDate(thread.other_read_time));
        }
        return status;
    }

    /**
     * Puts a saved draft back into the input, with the cursor at its end.
     */
    public void setMessageText(String text) {
        messageInput.setText(text);
        messageInput.setSelection(messageInput.length());
    }

    public void setSendEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
    }
}
