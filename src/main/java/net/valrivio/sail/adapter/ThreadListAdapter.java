/*
 * Feeds a message thread list from an in-memory list that callers fill with addThreads and empty
 * with clearThreads, each of which triggers a redraw. Rows come in two layouts: threads whose
 * ship_type is -2 are drawn as ad cards from JSON held in last_message, and all others as
 * conversation rows. Conversation rows take their title size from the chat font preference, color
 * and fade their status by last message type, and show a category header wherever the category
 * differs from the row above, with counts read from MessageDatabase.
 */
package net.valrivio.sail.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import net.valrivio.sail.R;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.DensityUtil;
import net.valrivio.sail.ui.ImageLoader;
import net.valrivio.sail.view.AlphaUtil;

import org.json.JSONObject;

public class ThreadListAdapter extends BaseAdapter {

    /**
     * Headers compare each row with the one above, so a category gets a single header only when
     * its rows sit next to each other here.
     */
    private final ArrayList<MessageThread> threads;
    /**
     * Left inset of 72dp, in pixels, applied to dividers under rows without a header.
     */
    private final int indent;
    int blueColor;
    int subColor;
    int deletedColor;
    private Context context;
    private LayoutInflater inflater;

    public ThreadListAdapter(Context context) {
        this.context = context;

        blueColor = context.getResources().getColor(R.color.santorini_blue);
        subColor = context.getResources().getColor(R.color.text_sub);
        deletedColor = context.getResources().getColor(R.color.ship_deleted);
        inflater = LayoutInflater.from(context);
        threads = new ArrayList<MessageThread>();

        indent = DensityUtil.dpToPx(context, 72.0F);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both values getItemViewType returns (0 and 1) so recycled views go only to
        // rows of the same layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        MessageThread messageThread = getThread(position);
        // ship_type -2 marks an ad entry
        if (messageThread.ship_type == -2) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        if (type == 0) {
            return bindAdView(position, convertView);
        } else {
            return bindThreadView(position, convertView);
        }
    }

    @Override
    public Object getItem(int position) {
        return getThread(position);
    }

    private View bindAdView(int position, View convertView) {
        ThreadViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.thread_list_ad_item, null);
            holder = new ThreadViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.subView = (TextView) convertView.findViewById(R.id.desc);
            holder.categoryView = (TextView) convertView.findViewById(
                    R.id.category_text);
            holder.profileImage = (ImageView) convertView.findViewById(
                    R.id.profile_img);
            convertView.setTag(holder);
        }

        // The list hands back only views of the same type, so this tag holds an ad-row holder.
        holder = (ThreadViewHolder) convertView.getTag();

        MessageThread thread = getThread(position);
        String desc = null;
        String imageUrl = null;
        String title = null;
        // optString yields an empty string for missing keys; if last_message is not valid JSON,
        // the exception is swallowed and the views keep what they showed before.
        try {
            JSONObject jsonObject = new JSONObject(thread.last_message);
            imageUrl = jsonObject.optString("image_url");
            title = jsonObject.optString("title");
            desc = jsonObject.optString("desc");

            holder.titleView.setText(title);
            holder.subView.setText(desc);

            ImageLoader imageLoader = new ImageLoader(holder.profileImage);
            imageLoader.displayImage(imageUrl);
        } catch (Exception e) {
        }

        return convertView;
    }

    private View bindThreadView(int position, View convertView) {
        ThreadViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.thread_list_item, null);
            holder = new ThreadViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.subView = (TextView) convertView.findViewById(R.id.from);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.categoryView = (TextView) convertView.findViewById(
                    R.id.category_text);
            holder.protectedIcon = (ImageView) convertView.findViewById(
                    R.id.protected_icon);
            holder.profileImage = (ImageView) convertView.findViewById(
                    R.id.profile_img);
            holder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(holder);
        }

        Context context = this.context;
        holder = (ThreadViewHolder) convertView.getTag();
        MessageThread thread = getThread(position);

        // Falls back to the last message text when the thread has no title.
        if (!TextUtils.isEmpty(thread.title)) {
            holder.titleView.setText(thread.title);
        } else {
            holder.titleView.setText(thread.last_message);
        }

        // Preference values 0 to 4 map to 13, 15, 18, 20 and 22 sp (the default unit of
        // setTextSize); any other value leaves the size from the view's previous use.
        int chatFontSize = UserPrefs.getInstance().getChatFontSize();
        if (chatFontSize == 0) {
            holder.titleView.setTextSize(13);
        } else if (chatFontSize == 1) {
            holder.titleView.setTextSize(15);
        } else if (chatFontSize == 2) {
            holder.titleView.setTextSize(18);
        } else if (chatFontSize == 3) {
            holder.titleView.setTextSize(20);
        } else if (chatFontSize == 4) {
            holder.titleView.setTextSize(22);
        }

        // Blocked status wins over gender, e.g. a blocked thread from a man shows pirate.
        int sexId = R.string.woman;
        if (thread.isBlockedThread()) {
            sexId = R.string.pirate;
        } else if (thread.is_man) {
            sexId = R.string.man;
        }
        holder.subView.setText(
                context.getString(sexId) + " | " + thread.getTypeString(context));

        // Threads from today show only the time; older ones show the date with an abbreviated
        // month.
        int flags = DateUtils.isToday(thread.last_time)
                ? DateUtils.FORMAT_SHOW_TIME
                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;

        holder.dateView.setText(
                DateUtils.formatDateTime(context, thread.last_time, flags));

        // Reply-related states get the accent color and a fully opaque profile image; deleted and
        // other states use alpha 0.
        if (thread.last_type == MessageThread.TYPE_TIME_TO_REPLY ||
                thread.last_type == MessageThread.TYPE_FAIL_TO_REPLY) {
            holder.subView.setTextColor(blueColor);
            AlphaUtil.setImageAlpha(holder.profileImage, 255);
        } else if (thread.last_type == MessageThread.TYPE_DELETED) {
            holder.subView.setTextColor(deletedColor);
            AlphaUtil.setImageAlpha(holder.profileImage, 0x00);
        } else {
            holder.subView.setTextColor(subColor);
            AlphaUtil.setImageAlpha(holder.profileImage, 0x00);
        }

        if (thread.is_protected) {
            holder.protectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.protectedIcon.setVisibility(View.GONE);
        }

        // Show a category header on the first row of each category
        if (position == 0 && thread.ship_type == -2) {
            holder.categoryView.setText("이벤트");
            holder.categoryView.setVisibility(View.VISIBLE);
        } else if (position == 0 || getThread(position - 1).category_id !=
                thread.category_id) {
            // Category 100 is the favorites header. Any other category's header counts all rows
            // minus favorites and the event row, e.g. 10 rows with 3 favorites gives "(7)".
            int favoritesCount = MessageDatabase.getFavoriteThreadCount();
            if (thread.category_id == 100) {
                holder.categoryView.setText(
                        context.getString(R.string.favorites) + " (" +
                                favoritesCount + ")");
            } else {
                holder.categoryView.setText(
                        context.getString(R.string.list) + " (" +
                                (getCount() - favoritesCount - (getThread(0).ship_type == -2 ? 1 : 0)) + ")");
            }
            holder.categoryView.setVisibility(View.VISIBLE);
        } else if (getThread(position - 1).category_id != thread.category_id) {
            int favoritesCount = MessageDatabase.getFavoriteThreadCount();
            holder.categoryView.setText(
                    context.getString(R.string.list) + " (" +
                            (getCount() - favoritesCount) + ")");
            holder.categoryView.setVisibility(View.VISIBLE);
        } else {
            holder.categoryView.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) holder.divider.getLayoutParams();
        // Header rows get a full-width divider, and plain rows one inset by indent.
        if (holder.categoryView.getVisibility() == View.VISIBLE) {
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            layoutParams.setMargins(indent, 0, 0, 0);
        }


        holder.profileImage.setImageResource(thread.getShipImageResource(true));

        return convertView;
    }

    public void addThreads(Collection<? extends MessageThread> threads) {
        // Appends without removing duplicates; call clearThreads first to replace the contents.
        this.threads.addAll(threads);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return threads.size();
    }

    public MessageThread getThread(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getCount() minus 1.
        return threads.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are thread ids, so they follow the thread rather than its position.
        return threads.get(position).thread_id;
    }

    public void clearThreads() {
        threads.clear();
        notifyDataSetChanged();
    }

    /**
     * Shared by both row layouts; ad rows leave dateView, protectedIcon and divider null.
     */
    private static class ThreadViewHolder {
        TextView titleView;
        TextView subView;
        TextView dateView;
        TextView categoryView;
        ImageView protectedIcon;
        ImageView profileImage;
        public View divider;
    }
}
