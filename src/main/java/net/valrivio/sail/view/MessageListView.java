package net.valrivio.sail.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.R;
import net.valrivio.sail.activity.ImageViewActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.Message;
import net.valrivio.sail.ui.MiscUtils;

import org.json.JSONObject;

/**
 * The message list of a chat room. It starts at the newest message and follows new rows while the
 * last one is on screen.
 */
public class MessageListView extends ListView {

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStackFromBottom(true);
		setTranscriptMode(TRANSCRIPT_MODE_NORMAL);
		setDivider(null);
	}

	/**
	 * One row per message: own messages (writer_id -1) on one side, the partner's on the other. A
	 * photo message ({"url", "message"}) shows its image above the text, and a translation is shown
	 * under the text.
	 */
	public static class MessageAdapter extends ArrayAdapter<Message> {

		public MessageAdapter(Context context) {
			super(context, 0, new ArrayList<Message>());
		}

		/**
		 * A null list empties the adapter.
		 */
		public void setMessages(ArrayList<Message> messages) {
			setNotifyOnChange(false);
			clear();
			if (messages != null) {
				addAll(messages);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return isMine(getItem(position)) ? 0 : 1;
		}

		private static boolean isMine(Message message) {
			return message.writer_id == -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Message message = getItem(position);

			// getItemViewType keeps the two layouts in separate pools, so a recycled view always
			// matches this message's side.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						isMine(message) ? R.layout.chat_log_item_me : R.layout.chat_log_item_other, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.mainText = (TextView) convertView.findViewById(R.id.main_text);
				holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
				holder.mainImage = (PostImageView) convertView.findViewById(R.id.main_image);
				// Opens the URL stored in the tag by getView.
				holder.mainImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ImageViewActivity.start((String) v.getTag());
					}
				});
				convertView.findViewById(R.id.audio_wrapper).setVisibility(View.GONE);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			// getDisplayMessage gives another text than the stored one only for a photo message,
			// whatever the thread id (report evidence has none).
			String text = Message.getDisplayMessage(message.message);
			String photoUrl = null;
			if (text != null && !text.equals(message.message)) {
				try {
					JSONObject json = new JSONObject(message.message);
					photoUrl = json.optString("url");
					text = json.optString("message");
				} catch (Exception ignore) {
				}
			}
			if (message.translated != null) {
				text = TextUtils.isEmpty(text) ? message.translated : text + "\n\n" + message.translated;
			}

			if (TextUtils.isEmpty(text)) {
				holder.mainText.setVisibility(View.GONE);
			} else {
				holder.mainText.setText(text);
				holder.mainText.setVisibility(View.VISIBLE);
			}
			setFontSize(holder.mainText);

			// Every field is set on each call because a recycled row may still show an earlier
			// message.
			GlobalApplication.getImageLoader().cancelDisplayTask(holder.mainImage);
			if (TextUtils.isEmpty(photoUrl)) {
				holder.mainImage.setVisibility(View.GONE);
				holder.mainImage.setImageBitmap(null);
			} else {
				holder.mainImage.setVisibility(View.VISIBLE);
				holder.mainImage.setImageBitmap(null);
				holder.mainImage.setTag(photoUrl);
				GlobalApplication.getImageLoader().displayImage(photoUrl, holder.mainImage);
			}

			holder.timeText.setText(message.creation_time > 0 ? MiscUtils.formatDayOrDate(message.creation_time) : "");
			return convertView;
		}

		/**
		 * Same sizes as the thread list: preference values 0..4 map to 13, 15, 18, 20 and 22 sp.
		 */
		private static void setFontSize(TextView textView) {
			int chatFontSize = UserPrefs.getInstance().getChatFontSize();
			if (chatFontSize == 0) {
				textView.setTextSize(13);
			} else if (chatFontSize == 1) {
				textView.setTextSize(15);
			} else if (chatFontSize == 2) {
				textView.setTextSize(18);
			} else if (chatFontSize == 3) {
				textView.setTextSize(20);
			} else if (chatFontSize == 4) {
				textView.setTextSize(22);
			}
		}

		static class ViewHolder {
			TextView mainText, timeText;
			PostImageView mainImage;
		}
	}
}
