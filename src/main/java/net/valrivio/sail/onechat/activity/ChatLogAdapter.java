/*
 * Renders each chat log as one of three row layouts (system, own or other) and fills it from the
 * log's message, image, audio and creation time. getView inflates a layout only when no recycled
 * view is given and wraps it in a ViewHolder that stores itself as the view's tag; bindView then
 * fills that holder from the current log. The holder also acts as the audio listener, so playback
 * started from a row drives that row's button and progress bar through AudioItem callbacks.
 * Drawing the top row asks ChatRoomActivity to load earlier logs.
 */
package net.valrivio.sail.onechat.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.R;
import net.valrivio.sail.activity.ImageViewActivity;
import net.valrivio.sail.ui.MiscUtils;
import net.valrivio.sail.onechat.model.AudioItem;
import net.valrivio.sail.onechat.model.ChatLog;
import net.valrivio.sail.view.PostImageView;

public class ChatLogAdapter extends ArrayAdapter<ChatLog> {

    /**
     * Owning activity, called back whenever the first row is bound.
     */
    private ChatRoomActivity chatRoomActivity;

    public ChatLogAdapter(ChatRoomActivity listActivity) {
        // Resource id 0 because getView inflates its own layouts; the backing list starts empty.
        super(listActivity, 0, new ArrayList<ChatLog>());
        this.chatRoomActivity = listActivity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        ChatLog chatLog = getItem(position);

        // A recycled view always matches this log's layout, since getItemViewType and
        // getViewTypeCount keep system, own and other rows in separate pools.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (chatLog.isSystem()) {
                convertView = inflater.inflate(R.layout.chat_log_item_system, parent, false);
                TextView timeText = (TextView) convertView.findViewById(R.id.time_text);
                // Time colors depend only on row type, so they are set once at inflation rather
                // than on every bind.
                timeText.setTextColor(0xFF333333);
            } else if (chatLog.isMe()) {
                convertView = inflater.inflate(R.layout.chat_log_item_me, parent, false);
                TextView timeText = (TextView) convertView.findViewById(R.id.time_text);
                timeText.setTextColor(Color.WHITE);
            } else {
                convertView = inflater.inflate(R.layout.chat_log_item_other, parent, false);
                TextView timeText = (TextView) convertView.findViewById(R.id.time_text);
                timeText.setTextColor(Color.WHITE);
            }
            ViewHolder viewHolder = new ViewHolder();
            // bind stores the holder as the view's tag, and the getTag call below relies on that
            // for fresh and recycled views alike.
            viewHolder.bind(convertView);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        bindView(context, viewHolder, chatLog);

        // Each time the first row is drawn, including redraws, the activity is handed that row's
        // log so it can fetch what comes before it.
        if (position == 0) {
            chatRoomActivity.loadPreviousLog(chatLog);
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        ChatLog chatLog = getItem(position);
        // The values 0, 1 and 2 must stay below getViewTypeCount and match the layout choice in
        // getView.
        if (chatLog.isSystem()) {
            return 0;
        }
        return chatLog.isMe() ? 1 : 2;
    }

    /**
     * Sets or hides every part of the row, so nothing from a recycled row's earlier log survives.
     */
    public void bindView(Context context, ViewHolder viewHolder, ChatLog chatLog) {
        // Keeps the holder's log current, so a long press copies this row's message and not an
        // earlier one.
        viewHolder.chatLog = chatLog;
        if (TextUtils.isEmpty(chatLog.message)) {
            viewHolder.mainText.setVisibility(View.GONE);
        } else {
            // A null or empty message hides the text view; otherwise surrounding whitespace is
            // trimmed before display.
            String message = chatLog.message.trim();
            viewHolder.mainText.setText(message);
            viewHolder.mainText.setVisibility(View.VISIBLE);
        }

        // main image
        final String imageUrl = chatLog.getImageUrl();
        if (imageUrl == null) {
            viewHolder.mainImage.setVisibility(View.GONE);
        } else {
            viewHolder.mainImage.setVisibility(View.VISIBLE);

            ImageLoader UIL = ImageLoader.getInstance();
            String sizeString = chatLog.getImageSizeString();
            // Cancels any load still pending for a previous log's image and clears the old bitmap,
            // so a recycled view never shows the wrong picture. The tag holds the URL that the
            // click handler opens.
            UIL.cancelDisplayTask(viewHolder.mainImage);
            viewHolder.mainImage.setImageSizeString(sizeString);
            viewHolder.mainImage.setImageBitmap(null);
            viewHolder.mainImage.setTag(imageUrl);
            UIL.displayImage(imageUrl, viewHolder.mainImage);

        }

        // audio
        final AudioItem audioItem = chatLog.getAudio();
        if (audioItem == null) {
            // The hide path tolerates layouts that have no audio wrapper.
            if (viewHolder.audioWrapper != null) {
                viewHolder.audioWrapper.setVisibility(View.GONE);
            }
        } else {
            viewHolder.audioWrapper.setVisibility(View.VISIBLE);
            // Integer division drops the remainder, so 11000 and 11999 both show 11.
            viewHolder.audioDuration.setText(audioItem.duration / 1000 + "초");
            viewHolder.audioWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    audioItem.play();
                }
            });
            // Points the item's updates at this holder, which also detaches the holder from
            // whatever item it served before.
            audioItem.setListener(viewHolder);
            // Brings the row in line with the shared player: a stop icon and live progress if this
            // item is the one playing, otherwise a play icon with a full bar.
            if (audioItem.isPlaying()) {
                viewHolder.onAudioStarted(audioItem);
                viewHolder.audioProgress.setProgress(audioItem.getProgress());

            } else {
                viewHolder.onAudioCompleted(audioItem);
            }
        }


        // time
        long creationMillis = chatLog.creation_time;
        // Future timestamps are clamped to now, so a time ahead of the device clock is formatted
        // as the present.
        if (creationMillis > System.currentTimeMillis()) {
            creationMillis = System.currentTimeMillis();
        }
        TextView viewTimeText = viewHolder.timeText;
        // A zero creation time, as createMyMessage leaves it, shows a placeholder instead of a
        // relative time.
        if (creationMillis == 0) {
            viewTimeText.setText("...");
        } else {
            viewTimeText.setText(MiscUtils.formatRelativeTime(creationMillis));
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only own logs that still have no creation time respond to clicks; every other row is
        // disabled.
        return getItem(position).isMe() && getItem(position).creation_time == 0;
    }

    /**
     * Caches a row's child views and, as an AudioItemListener, receives playback callbacks for
     * whichever audio item last took it as its listener.
     */
    public static class ViewHolder extends AudioItem.AudioItemListener {
        public TextView mainText, timeText;
        public PostImageView mainImage;

        public View audioWrapper;
        public ImageView audioButton;
        public ProgressBar audioProgress;
        public TextView audioDuration;

        public ChatLog chatLog;

        public ViewHolder() {
        }

        public void bind(View view) {
            mainText = (TextView) view.findViewById(R.id.main_text);
            // The dialog offers a single item, at index 0, that copies the bound log's message to
            // the clipboard. The press is consumed whether or not a log is bound.
            mainText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (chatLog != null) {
                        // The dialog is built on the application's current activity rather than on
                        // the view's own context.
                        AlertDialog.Builder builder = new AlertDialog.Builder(GlobalApplication.currentActivity);
                        builder.setTitle("메뉴");
                        builder.setItems(new String[]{"복사"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // 복사
                                        ClipboardManager clipboard = (ClipboardManager) GlobalApplication.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(chatLog.message);
                                        break;
                                }
                            }
                        });
                        builder.create().show();
                        return true;
                    }
                    return true;
                }
            });
            timeText = (TextView) view.findViewById(R.id.time_text);
            mainImage = (PostImageView) view.findViewById(R.id.main_image);
            mainImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the URL that bindView stored as the image's tag.
                    String imageUrl = (String) v.getTag();
                    ImageViewActivity.start(imageUrl);
                }
            });

            audioWrapper = view.findViewById(R.id.audio_wrapper);
            audioButton = (ImageView) view.findViewById(R.id.audio_button);
            audioProgress = (ProgressBar) view.findViewById(R.id.audio_progress);
            audioDuration = (TextView) view.findViewById(R.id.audio_duration);

            // Stored as the tag so getView can recover the holder from a recycled view.
            view.setTag(this);
        }


        @Override
        public void onAudioProgress(AudioItem audioItem, int progress) {
            audioProgress.setProgress(progress);
        }

        @Override
        public void onAudioCompleted(AudioItem audioItem) {
            audioButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            // Idle rows show a full bar rather than an empty one.
            audioProgress.setProgress(100);
        }

        @Override
        public void onAudioStarted(AudioItem audioItem) {
            audioButton.setImageResource(R.drawable.ic_stop_white_36dp);
        }
    }
}
