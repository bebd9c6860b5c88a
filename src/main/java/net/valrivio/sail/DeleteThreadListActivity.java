/*
 * Shows the removable message threads as a checkable list and deletes either the checked ones or,
 * after the user retypes a four-digit code, every message. onResume reloads the list from
 * MessageDatabase each time the screen comes forward, which also drops any earlier selection, and
 * closes the screen with a toast when nothing is removable. Row taps toggle a thread id in
 * ThreadAdapter's checked set. The Delete button asks for confirmation, then deleteSelectedThreads
 * runs the database delete on a worker thread behind a progress dialog, broadcasts a home UI
 * refresh and finishes. The options menu's single item leads to the delete-all path, which also
 * posts ThreadListChangedEvent.
 */
package net.valrivio.sail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import net.valrivio.sail.ad.AdBannerView;
import net.valrivio.sail.activity.BaseActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.events.ThreadListChangedEvent;

/**
 * Lists the threads from MessageDatabase.getRemovableThreadList() and deletes the checked ones, or every message
 * after a passcode check.
 */
public class DeleteThreadListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate and released in onDestroy, so those two calls must stay paired.
     */
    private AdBannerView adHelper;
    /**
     * Shared by the list view, the item click listener and deleteSelectedThreads, which reads its
     * checked ids from a worker thread.
     */
    private ThreadAdapter threadAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_thread_list);

        adHelper = new AdBannerView(findViewById(R.id.ad_frame));
        Button okButton = findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        // The layout's OK button is only relabelled as Delete; onClick still dispatches on its
        // R.id.ok id.
        okButton.setText(R.string.delete);
        findViewById(R.id.cancel).setOnClickListener(this);

        // Orientation comes from the user's stored preference rather than the manifest.
        setRequestedOrientation(UserPrefs.getInstance().getScreenOrientation());

        ListView listView = findViewById(android.R.id.list);
        threadAdapter = new ThreadAdapter(this);
        listView.setFastScrollEnabled(true);
        listView.setAdapter(threadAdapter);
        // Keeping row children unfocusable lets taps reach onItemClick; the CheckBox only mirrors
        // checkedThreadIds through getView instead of holding its own clicked state.
        listView.setItemsCanFocus(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is turned into a thread id inside toggleSelection, so the selection
                // survives scrolling and view recycling.
                threadAdapter.toggleSelection(position);
            }
        });
    }

    @Override
    protected void onDestroy() {
        adHelper.removeAdView();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ArrayList<MessageThread> removableThreads = MessageDatabase.getRemovableThreadList();

        // clearThreads also empties checkedThreadIds, so coming back to this screen starts with
        // nothing selected and no duplicated rows.
        threadAdapter.clearThreads();
        threadAdapter.addThreads(removableThreads);

        // With nothing removable the screen closes at once instead of showing an empty list.
        if (removableThreads.size() == 0) {
            finish();
            Toaster.show("No Messages");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the only one added, and onOptionsItemSelected matches on that value.
        menu.add(0, 0, 0, R.string.delete_all);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == 0) {
            confirmDeleteAll();
            return true;
        }
        // Any other id returns false so default menu handling can run.
        return false;
    }

    private void deleteSelectedThreads() {
        // The same string serves as both title and message; the fourth argument makes the dialog's
        // progress determinate.
        final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.delete), getString(R.string.delete),
                false);

        // The delete runs off the main thread; the dialog is dismissed in finally so it goes away
        // whether the delete succeeds or throws.
        new Thread() {
            @Override
            public void run() {
                try {

                    // getCheckedThreads re-reads each checked id from the database, so ids whose
                    // thread no longer exists are dropped before the delete.
                    MessageDatabase.deleteMessageList(threadAdapter.getCheckedThreads());
                    sendBroadcast(new Intent("net.valrivio.sail.HOME_UI"));

                } catch (Exception e) {
                    Logger2.logError(e);
                    // After a failure the toast is shown and the screen still finishes below.
                    Toaster.show("삭제하지 못했습니다.");
                } finally {
                    try {
                        dialog.dismiss();
                    } catch (Throwable t) {
                        Logger2.logError(t);
                    }
                }

                // finish must run on the UI thread; it is reached on both the success and failure
                // paths.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }.start();

    }

    private void confirmDeleteAll() {
        // Math.random()*10000 lies in [0, 10000), so the int is 0 to 9999 and the % 10000 leaves
        // it unchanged; %04d pads it, so 42 becomes "0042".
        String passcode = String.format(Locale.US, "%04d", (int) (Math.random() * 10000) % 10000);
        final EditText et = new EditText(this);
        // The phone input type brings up a numeric keypad for the code.
        et.setInputType(InputType.TYPE_CLASS_PHONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The code is placed into the dialog message through the format string, so the user must
        // read it and type it back.
        builder.setTitle(R.string.delete_all).setMessage(getString(R.string.delete_all_messages, passcode))
                .setCancelable(true).setView(et);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An exact string compare, so leading zeros are required: "42" does not match
                // "0042". On a mismatch a toast appears and the dialog closes with nothing
                // deleted.
                if (!passcode.equals(et.getText().toString())) {
                    Toaster.showToast(R.string.delete_passcode_wrong, Toast.LENGTH_SHORT);
                    return;
                }

                // Unlike the selected-thread path, this delete runs directly on the UI thread.
                MessageDatabase.deleteAllMessages();
                Toaster.showToast(R.string.delete_result, Toast.LENGTH_SHORT);

                // Both the event bus and the home UI broadcast are notified so that every
                // listening screen refreshes.
                GlobalApplication.postEvent(new ThreadListChangedEvent());
                sendBroadcast(new Intent("net.valrivio.sail.HOME_UI"));

                Analytics.getInstance(DeleteThreadListActivity.this).track("Message", "Delete", "All", 1);
                finish();
            }
        });
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Deletion starts only from this dialog's positive button, never from the OK tap alone.
        if (id == R.id.ok) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.delete).setMessage(R.string.delete_message).setCancelable(true);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteSelectedThreads();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);

            AlertDialog dialog = builder.create();
            dialog.show();

        } else if (id == R.id.cancel) {
            // Cancel closes the screen without deleting anything.
            finish();
        }
    }

    @Override
    protected String getScreenPath() {
        return "/delete_thread_list";
    }

    /**
     * Stored as the row's tag so that getView looks up the child views once per inflated row
     * rather than on every bind.
     */
    static class ThreadViewHolder {
        TextView titleView;
        TextView fromView;
        TextView dateView;
        CheckBox checkBox;
    }

    /**
     * Rows are threads in list order; the selection is kept by thread id in checkedThreadIds,
     * independent of row positions and views.
     */
    public static class ThreadAdapter extends BaseAdapter {

        final ArrayList<MessageThread> threads = new ArrayList<>();
        /**
         * Toggling an id twice leaves it absent, and the set cannot hold duplicates.
         */
        final HashSet<Long> checkedThreadIds = new HashSet<>();
        Context context;
        /**
         * Read once in the constructor, so a font size change only applies once a new adapter is
         * built.
         */
        private int fontSizeLevel;
        int selectedColor;
        int subColor;
        int deletedColor;

        public ThreadAdapter(Context context) {
            this.context = context;
            fontSizeLevel = UserPrefs.getInstance().getChatFontSize();

            // Colours are resolved once here instead of on every getView call.
            selectedColor = context.getResources().getColor(R.color.santorini_blue);
            subColor = context.getResources().getColor(R.color.text_sub);
            deletedColor = context.getResources().getColor(R.color.ship_deleted);
        }

        public void toggleSelection(int index) {
            // The index must be within threads; an out-of-range value throws
            // IndexOutOfBoundsException.
            MessageThread thread = threads.get(index);
            if (checkedThreadIds.contains(thread.thread_id)) {
                checkedThreadIds.remove(thread.thread_id);
            } else {
                checkedThreadIds.add(thread.thread_id);
            }

            // Redraws the rows so that each CheckBox picks up the new state.
            notifyDataSetChanged();
        }

        public ArrayList<MessageThread> getCheckedThreads() {
            ArrayList<MessageThread> result = new ArrayList<>();
            // The loop walks a copy of the set, with one database lookup per id; the result
            // follows hash-set order, not list order.
            HashSet<Long> tmp = new HashSet<>(checkedThreadIds);
            for (Long threadId : tmp) {
                MessageThread thread = MessageDatabase.getMessageThread(threadId);
                if (thread == null) {
                    continue;
                }
                result.add(thread);
            }
            return result;
        }

        public void addThreads(ArrayList<MessageThread> removableThreads) {
            // Appends to whatever is already held, so callers clear first, as onResume does.
            threads.addAll(removableThreads);
            notifyDataSetChanged();
        }

        public void clearThreads() {
            threads.clear();
            checkedThreadIds.clear();
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Only a fresh row is inflated and given a holder; a recycled row already carries its
            // holder in its tag.
            if (v == null) {
                v = View.inflate(context, R.layout.delete_thread_item, null);
                ThreadViewHolder viewHolder = new ThreadViewHolder();
                viewHolder.titleView = v.findViewById(R.id.title);
                viewHolder.fromView = v.findViewById(R.id.from);
                viewHolder.dateView = v.findViewById(R.id.date);
                viewHolder.checkBox = v.findViewById(R.id.checkbox);
                v.setTag(viewHolder);
            }

            ThreadViewHolder viewHolder = (ThreadViewHolder) v.getTag();
            MessageThread thread = getThread(position);

            // A null or empty title falls back to the thread's last message.
            if (TextUtils.isEmpty(thread.title)) {
                viewHolder.titleView.setText(thread.last_message);
            } else {
                viewHolder.titleView.setText(thread.title);
            }

            // Set on every bind, because a recycled row still shows the previous thread's check
            // state.
            viewHolder.checkBox.setChecked(checkedThreadIds.contains(thread.thread_id));

            // Levels 0 to 4 map to 13, 15, 18, 20 and 22 sp; any other level leaves whatever size
            // the view already has.
            if (fontSizeLevel == 0) {
                viewHolder.titleView.setTextSize(13);
            } else if (fontSizeLevel == 1) {
                viewHolder.titleView.setTextSize(15);
            } else if (fontSizeLevel == 2) {
                viewHolder.titleView.setTextSize(18);
            } else if (fontSizeLevel == 3) {
                viewHolder.titleView.setTextSize(20);
            } else if (fontSizeLevel == 4) {
                viewHolder.titleView.setTextSize(22);
            }

            // Blocked threads show the pirate label ahead of the man/woman label, followed by " /
            // " and the thread's type string.
            viewHolder.fromView.setText(new StringBuilder()
                    .append((thread.isBlockedThread()) ? context.getString(R.string.pirate)
                            : ((thread.is_man) ? context.getString(R.string.man) : context.getString(R.string.woman)))
                    .append(" / ").append(thread.getTypeString(context)).toString());

            // Formats last_time as a date with year, abbreviated month and time of day.
            viewHolder.dateView.setText(DateUtils.formatDateTime(context, thread.last_time,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_ABBREV_MONTH));

            // TYPE_DELETED is the value FcmService writes for a "deleted" push, which shows here in
            // deletedColor.
            if (thread.last_type == MessageThread.TYPE_TIME_TO_REPLY || thread.last_type == MessageThread.TYPE_FAIL_TO_REPLY) {
                // Every branch sets a colour, so a recycled row never keeps the previous thread's
                // colour.
                viewHolder.fromView.setTextColor(selectedColor);
            } else if (thread.last_type == MessageThread.TYPE_DELETED) {
                viewHolder.fromView.setTextColor(deletedColor);
            } else {
                viewHolder.fromView.setTextColor(subColor);
            }

            return v;
        }

        @Override
        public int getCount() {
            return threads.size();
        }

        @Override
        public Object getItem(int i) {
            return getThread(i);
        }

        public MessageThread getThread(int i) {
            return threads.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Item ids are thread ids rather than positions.
            return getThread(i).thread_id;
        }
    }
}
