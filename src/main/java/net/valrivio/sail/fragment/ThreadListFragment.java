/*
 * Drives the main thread list. onCreateView builds a ListView with an optional header and an empty
 * footer, and onViewCreated starts the first reloadThreads. reloadThreads reads MessageDatabase on
 * a worker thread, puts the event item from createNoticeThread first when there is one, and swaps
 * the adapter contents on the main handler. Event-bus notices, every long-press menu edit, the
 * title editor, the link dialog's hide button and the server response all end in reloadThreads.
 * Items with ship_type -2 are links whose JSON is kept in last_message; other items open a chat
 * room through MainActivity.
 */
package net.valrivio.sail.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.igaworks.IgawCommon;
import com.igaworks.adpopcorn.IgawAdpopcorn;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.activity.MainActivity;
import net.valrivio.sail.adapter.ThreadListAdapter;
import net.valrivio.sail.config.AdPreferences;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.Message;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.data.VvidAd;
import net.valrivio.sail.events.ThreadListChangedEvent;
import net.valrivio.sail.request.ThreadListRequest;
import net.valrivio.sail.view.MessageDialogs;
import net.valrivio.sail.view.PostImageView;

import org.json.JSONObject;

/**
 * Shows threads stored locally in MessageDatabase, optionally topped by an event link item. It asks the server
 * for new threads at most once a minute, and its own response triggers a local reload.
 */
public class ThreadListFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Response.Listener<JSONObject> {

    /**
     * Static, so one refresh stamp is shared by all instances and survives the fragment being
     * rebuilt in the same process. It starts at 0, so the first reload asks the server unless the
     * fatal-error flag is set.
     */
    private static long lastRefreshTime;

    private View progressView;
    private View emptyView;
    private ListView listView;
    private View footerView;
    private ThreadListAdapter threadAdapter;
    /**
     * Set when a load starts and cleared in its main-handler post; reloadThreads returns at once
     * while it is true.
     */
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription spans onCreate to onDestroy, so ThreadListChangedEvent events can arrive while
        // the view is not created.
        GlobalApplication.eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        GlobalApplication.eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * The host's options menu is rebuilt each time this fragment is shown or hidden; the null
     * check covers a detached fragment.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) mainActivity.supportInvalidateOptionsMenu();
    }

    @Override

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // emptyView starts hidden and progressView shown; the first finished load in reloadThreads
        // sets both. The host must be MainActivity for the casts here and in onItemClick.
        View view = inflater.inflate(R.layout.thread_list, container, false);
        emptyView = view.findViewById(R.id.empty_title);
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).startWriteNew(null);
            }
        });

        progressView = view.findViewById(R.id.marker_progress);
        progressView.setVisibility(View.VISIBLE);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        // The header exists only for Korean users, which is why both click handlers subtract
        // getHeaderViewsCount before they use a position.
        if (UserPrefs.getInstance().getUser().isKorean()) {
            View header = LayoutInflater.from(getActivity()).inflate(
                    R.layout.thread_list_header, listView, false);
            header.findViewById(R.id.fl_view_rule).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/rules"));
                                startActivity(i);
                            } catch (Throwable t) {
                                Logger2.logError(t);
                            }
                        }
                    });
            header.findViewById(R.id.fl_get_pearl).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // While the fatal-error flag is set, a dialog is shown and the offer
                            // wall is not opened.
                            if (UserPrefs.getInstance().isFatalError()) {
                                Toaster.showDialog(null,
                                        "현재 정식 서버 점검중이라 무료 진주받기 기능을 이용할 수 없습니다 ㅠ_ㅠ",
                                        null);
                                return;
                            }
                            // The user id, turned into a string, is registered with the ad library
                            // before its offer wall opens.
                            IgawCommon.setUserId(
                                    GlobalApplication.appContext,
                                    ""
                                            + UserPrefs.getInstance()
                                            .getUserId());
                            IgawAdpopcorn.openOfferWall(getActivity());
                        }
                    });

            final PostImageView vvidImage = (PostImageView) header.findViewById(R.id.iv_vvid);
            final VvidAd vvidAd = AdPreferences.getInstance().getVvidAd();
            // With no stored ad the image is hidden. Otherwise ImageLoader loads the picture
            // asynchronously, and a tap hands off to the ad entry's own startActivity.
            if (vvidAd == null) {
                vvidImage.setVisibility(View.GONE);
            } else {
                vvidImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(
                        vvidAd.getList().image, vvidImage);
                vvidImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vvidAd.getList().startActivity(getActivity());
                    }
                });
            }

            listView.addHeaderView(header);
        }

        // Header and footer are both added before setAdapter, which older Android versions
        // require.
        footerView = new View(getActivity());
        listView.addFooterView(footerView);
        threadAdapter = new ThreadListAdapter(getActivity());
        listView.setAdapter(threadAdapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        reloadThreads();
    }

    /**
     * Every ThreadListChangedEvent reloads from the database. It also asks the server again once
     * the refresh stamp is more than a minute old.
     */
    @Subscribe
    public void onThreadUpdate(ThreadListChangedEvent e) {
        reloadThreads();
    }

    /**
     * Loads threads from MessageDatabase off the main thread and applies them on the main handler. A call made
     * while a load is running is dropped, not queued, and that call also skips the server refresh
     * check below. loading is set and cleared only on the main thread. Before onCreateView there
     * is no list to fill, so nothing is loaded; onViewCreated loads it then.
     */
    public void reloadThreads() {
        if (loading || threadAdapter == null)
            return;
        loading = true;
        new Thread() {
            @Override
            public void run() {
                // The event item goes in at index 0, so it shows above every stored thread.
                final ArrayList<MessageThread> threads = MessageDatabase.getThreadList();
                MessageThread thread = createNoticeThread();
                if (thread != null)
                    threads.add(0, thread);

                // This code runs on the worker thread, so every view change is posted to the main
                // handler, and the loading flag is cleared there too.
                GlobalApplication.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        progressView.setVisibility(View.GONE);
                        threadAdapter.clearThreads();
                        // An empty result shows the empty view; for example, no stored threads and
                        // no event item gives size 0.
                        if (threads.size() == 0)
                            emptyView.setVisibility(View.VISIBLE);
                        else {
                            emptyView.setVisibility(View.GONE);
                            threadAdapter.addThreads(threads);
                        }
                    }
                });
            }
        }.start();

        // ask the server for new threads at most once a minute
        if (System.currentTimeMillis()
                - ThreadListFragment.lastRefreshTime > 60L * 1000l && !UserPrefs.getInstance().isFatalError()) {
            ThreadListFragment.lastRefreshTime = System.currentTimeMillis();
            // No error listener is passed, so a failed refresh is silent, and the next try waits
            // for the minute to pass.
            new ThreadListRequest().execute(this, null);
        }
    }

    /**
     * Restamps the time when the answer arrives, so the next server request waits a full minute
     * from now, then reloads from the database.
     */
    public void handleRefreshResponse(JSONObject response) {
        ThreadListFragment.lastRefreshTime = System.currentTimeMillis();
        reloadThreads();
    }

    /**
     * Positions include header views and are shifted to adapter indexes; for example, with the
     * Korean header, list position 3 is adapter item 2. A long press on the header returns false,
     * so it is not consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        ListView lv = (ListView) parent;
        int headerViews = lv.getHeaderViewsCount();
        if (position < headerViews) {
            return false;
        }
        position = position - headerViews;

        final MessageThread thread = threadAdapter.getThread(position);
        if (thread == null)
            return true;

        // Every long press on a real item resets the event hide time to 0.
        AdPreferences.getInstance().setHideListCpiAdTime(0);

        // Link items get the link dialog instead of the room menu.
        if (thread.ship_type == -2) {
            showLinkDialog(thread);
            return true;
        }

        final Activity activity = getActivity();
        String app_protect = thread.is_protected ? activity
                .getString(R.string.unprotect_chat_room) : activity
                .getString(R.string.protect_chat_room);

        String app_star = thread.category_id == 100 ? activity
                .getString(R.string.remove_from_favorites) : activity
                .getString(R.string.add_to_favorites);
        // Order matters: the click handler below acts on indexes 0 to 3 in this order (title,
        // delete, protect toggle, favorite toggle).
        final String[] items = new String[]{
                activity.getString(R.string.set_chat_room_title),
                activity.getString(R.string.delete),
                app_protect,
                app_star
        };
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                activity).setCancelable(true);
        builder.setTitle(R.string.message);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (id == 0) {
                    editThreadTitle(thread);
                } else if (id == 1) {
                    // Delete confirmation works on the thread's last message; the listener reloads
                    // the list once MessageDialogs reports completion.
                    Message m = MessageDatabase
                            .getLastMessage(thread.thread_id);
                    MessageDialogs.MessageActionListener l = new MessageDialogs.MessageActionListener() {
                        @Override
                        public void onComplete(Message item) {
                            reloadThreads();
                        }
                    };
                    MessageDialogs.confirmDelete(activity, m, l);
                } else if (id == 2) {
                    // The new value is set on the thread object and written to MessageDatabase,
                    // and reloadThreads then reads it back from the database.
                    thread.is_protected = !thread.is_protected;

                    MessageDatabase.setProtectedThread(thread.thread_id,
                            thread.is_protected);
                    reloadThreads();
                } else if (id == 3) {
                    // Category 100 is what selects the remove-from-favorites label above; the
                    // toggle switches between 0 and 100.
                    thread.category_id = thread.category_id == 100 ? 0 : 100;
                    MessageDatabase.updateThreadCategory(thread.thread_id,
                            thread.category_id);
                    reloadThreads();
                }
                dialog.dismiss();
            }
        });

        try {
            builder.create().show();
        } catch (Throwable t) {
            Logger2.logError(t);
        }
        return true;
    }

    /**
     * The field is pre-filled with the current title. On OK an empty entry is stored as null, the
     * keyboard is hidden, and the list reloads.
     */
    private void editThreadTitle(final MessageThread thread) {
        final Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.set_chat_room_title).setCancelable(true);
        final EditText editText = new EditText(context);
        builder.setView(editText);
        if (thread.title != null)
            editText.setText(thread.title);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        thread.title = editText.getText().toString();
                        if (thread.title.length() == 0)
                            thread.title = null; // db table에 null입력
                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        MessageDatabase.updateThreadTitle(thread.thread_id,
                                thread.title);
                        reloadThreads();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        try {
            builder.create().show();
        } catch (Throwable t) {
            Logger2.logError(t);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the listView field rather than parent, with the same header shift as
        // onItemLongClick.
        int headerViews = listView.getHeaderViewsCount();
        if (position < headerViews) {
            return;
        }
        position = position - headerViews;

        MessageThread thread = threadAdapter.getThread(position);
        if (thread == null)
            return;

        if (thread.ship_type == -2) {
            // A link item opens the "url" from its last_message JSON. Bad JSON, or no activity
            // that can handle the intent, ends the click silently.
            try {
                JSONObject link = new JSONObject(thread.last_message);
                String url = link.optString("url");

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            } catch (Exception e) {
                return;
            }
            return;
        }

        ((MainActivity) getActivity()).openChatRoom(thread);
    }

    /**
     * Shows the "title" and "desc" from the link JSON with two buttons. The first opens "url" only
     * when it is not empty; the second hides the event. A parse failure shows no dialog at all.
     */
    private void showLinkDialog(MessageThread thread) {
        try {
            final JSONObject info = new JSONObject(thread.last_message);
            String title = info.optString("title");
            String desc = info.optString("desc");

            Toaster.showDialog(getActivity(), title, desc, "바로가기",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String url = info.optString("url");
                            if (TextUtils.isEmpty(url))
                                return;

                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    }, "숨기기", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 1000 ms × 60 × 60 × 24 × 7 is one week in milliseconds, added to
                            // now. reloadThreads then rebuilds the list through
                            // createNoticeThread, which checks isCpiAdHidden.
                            long time = System.currentTimeMillis() + (1000l * 60 * 60 * 24 * 7);
                            AdPreferences.getInstance().setHideListCpiAdTime(time);

                            reloadThreads();
                            Toaster.show("이벤트를 일주일간 숨깁니다.", Toast.LENGTH_SHORT);
                        }
                    });
        } catch (Exception e) {

        }
    }

    @Override
    public void onResponse(JSONObject response) {
        handleRefreshResponse(response);
    }

    // builds the event entry shown as a link item at the top of the list
    private MessageThread createNoticeThread() {
        // Runs on reloadThreads' worker thread. It returns null when the event is hidden, has no
        // stored event, or its "in_list" flag is not true.
        if (AdPreferences.getInstance().isCpiAdHidden())
            return null;

        JSONObject event = AdPreferences.getInstance().getCpiEvent();
        if (event == null)
            return null;

        if (!event.optBoolean("in_list"))
            return null;

        // ship_type -2 is the marker that onItemClick and onItemLongClick test for. The whole
        // event JSON goes into last_message for them to parse later.
        MessageThread noticeThread = new MessageThread();
        noticeThread.category_id = 1000;
        noticeThread.ship_type = -2;
        noticeThread.last_message = event.toString();
        return noticeThread;
    }
}
