/*
 * Builds and shows the app's settings screen as a list of rows, each a SettingItem holding display
 * text and a Runnable that runs when the row is tapped. The row list is rebuilt from user and ad
 * preferences on every resume, so values changed elsewhere show up when the user returns. Most row
 * actions open a dialog or another activity, record an analytics event and, where a value changed,
 * write it to UserPrefs. Those actions also edit their own row's value and refresh the shared
 * adapter. Account deletion is a chain: warning dialog, typed confirmation, a "quit" server
 * request, then local data removal and a result returned to the caller.
 */
package net.valrivio.sail.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import net.valrivio.sail.AdNetworks;
import net.valrivio.sail.Analytics;
import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.MessagePopupActivity;
import net.valrivio.sail.Passcode2Activity;
import net.valrivio.sail.R;
import net.valrivio.sail.SplashActivity;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.ad.AdBannerView;
import net.valrivio.sail.activity.register.AlreadyQuittedActivity;
import net.valrivio.sail.activity.register.FacebookActivity;
import net.valrivio.sail.activity.register.RegisterActivity;
import net.valrivio.sail.activity.register.TooManyAccountsActivity;
import net.valrivio.sail.activity.register.WelcomeActivity;
import net.valrivio.sail.config.AdPreferences;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.MessageDatabase;
import net.valrivio.sail.data.Message;
import net.valrivio.sail.data.User;
import net.valrivio.sail.request.ApiRequest;
import net.valrivio.sail.request.FuncRequest;
import net.valrivio.sail.ui.NetworkUtil;

import org.json.JSONObject;

public class SettingsActivity extends ToolbarActivity {

    /**
     * Shared by every row action: dialog handlers change an item's value and then call
     * notifyDataSetChanged on this adapter so the visible row updates without a full rebuild.
     */
    private SettingsAdapter adapter;
    /**
     * Counts taps on the version row; reset to zero on each resume, so the count only covers one
     * visit to the screen.
     */
    private int clickCount;
    /**
     * Wraps the ad_frame view; its ad view is removed in onDestroy before the activity is torn
     * down.
     */
    private AdBannerView adFrame;

    public static Intent createIntent() {
        // Built from the application context, so callers need no Activity of their own to create
        // it.
        return new Intent(GlobalApplication.appContext, SettingsActivity.class);
    }

    @Override
    protected String getScreenPath() {
        return "/settings";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        adFrame = new AdBannerView(findViewById(R.id.ad_frame));
        adapter = new SettingsAdapter(this);
        final ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        // The action is posted to the list's message queue rather than run inline, so it starts
        // after the click dispatch returns; rows whose action is null simply ignore taps.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            SettingItem item = (SettingItem) parent.getItemAtPosition(position);
            if (item.action != null) {
                parent.post(item.action);
            }
        });
        setTitle(R.string.main_menu_settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing before re-adding keeps rows from piling up when the screen resumes more than
        // once.
        clickCount = 0;
        adapter.clear();
        List<SettingItem> items = buildSettingItems();
        for (SettingItem item : items) {
            adapter.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        adFrame.removeAdView();
        super.onDestroy();
    }

    /**
     * Row order is fixed here: optional banner, optional badged event row, version, display and
     * behaviour settings, share, then locale "ko" rows (event fallback, terms, privacy, account
     * deletion), then debug-only test rows.
     */
    private List<SettingItem> buildSettingItems() {
        final List<SettingItem> items = new ArrayList<>();
        User user = UserPrefs.getInstance().getUser();

        final Activity activity = this;

        long eventClickedTime = AdPreferences.getInstance().getEventClickedTime();
        long eventTime = AdPreferences.getInstance().getEventTime();

        SettingItem eventItem = null;
        // The event row exists only when a positive event time is stored; with zero or less no
        // event row is built.
        if (eventTime > 0) {
            eventItem = new SettingItem();
            eventItem.hasTopGap = true;
            eventItem.title = AdPreferences.getInstance().getEventTitle();
            SettingItem finalEventItem = eventItem;
            // The lambda captures finalEventItem, a final copy of eventItem, so the click handler
            // can clear the badge on this same row object.
            eventItem.action = () -> {
                openEventUrl(activity, finalEventItem);
            };
        }

        // When the ad preferences mark a CPI event for the settings screen, the banner is always
        // the first row.
        final SettingItem bannerItem = fetchSettingBanner();
        if (bannerItem != null) items.add(bannerItem);

        Logger2.log("eventClickedTime:" + eventClickedTime + ", lastEvent:" + eventTime);
        // Badged placement near the top: for example, clicked time 100 and event time 200 means
        // the event is newer than the last click, so the row goes here with a badge.
        if ("ko".equals(user.locale) && eventClickedTime < eventTime) {
            eventItem.hasBadge = true;
            items.add(eventItem);
        }

        SettingItem item = new SettingItem();
        item.title = getString(R.string.version);
        // The same hard-coded version string is shown in the version dialog in onVersionClicked.
        item.value = "3.5.3";
        item.action = () -> {
            onVersionClicked(activity);
        };
        items.add(item);

        item = new SettingItem();
        item.hasTopGap = true;
        item.title = getString(R.string.animation);
        item.action = () -> {
            showAnimationDialog(activity);
        };
        items.add(item);

        final SettingItem newMessageItem = new SettingItem();
        newMessageItem.title = getString(R.string.allow_new_message_title);
        // A true skip flag shows the "off" label; the dialog in showNewMessageDialog keeps this
        // text in sync after a change.
        newMessageItem.value = getString(UserPrefs.getInstance().isSkipNewShip() ? R.string.allow_new_message_off : R.string.allow_new_message_on);
        newMessageItem.action = () -> {
            showNewMessageDialog(activity, newMessageItem);
        };
        items.add(newMessageItem);

        item = new SettingItem();
        item.title = getString(R.string.passcode);
        // A null stored passcode means no passcode is set, so the row reads "Off".
        item.value = UserPrefs.getInstance().getPasscode() == null ? "Off" : "On";
        item.action = () -> {
            openPasscode(activity);
        };
        items.add(item);

        item = new SettingItem();
        item.title = getString(R.string.spam_setting);
        item.action = () -> {
            openSpamSetting(activity);
        };
        items.add(item);

        final SettingItem orientationItem = new SettingItem();
        orientationItem.title = getString(R.string.screen_mode);
        // Only portrait and landscape get their own label; any other stored value is shown as
        // auto.
        int orientation = UserPrefs.getInstance().getScreenOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            orientationItem.value = getString(R.string.screen_mode_portrait);
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            orientationItem.value = getString(R.string.screen_mode_landscape);
        } else {
            orientationItem.value = getString(R.string.screen_mode_auto);
        }
        orientationItem.action = () -> {
            showScreenModeDialog(activity, orientationItem);
        };
        items.add(orientationItem);

        item = new SettingItem();
        item.title = getString(R.string.make_shortcut);
        item.action = () -> {
            showShortcutDialog(activity);
        };
        items.add(item);

        item = new SettingItem();
        item.hasTopGap = true;
        item.title = getString(R.string.share);
        item.action = () -> {
            shareApp(activity);
        };
        items.add(item);

        // Fallback placement: an event already clicked since its time is still listed for "ko"
        // users, lower down and without a badge; the contains check keeps it from being added
        // twice.
        if ("ko".equals(user.locale) && eventItem != null && !items.contains(eventItem)) {
            items.add(eventItem);
        }

        if ("ko".equals(user.locale)) {
            item = new SettingItem();
            item.hasTopGap = true;
            item.title = "서비스이용약관";
            // The [user_id] placeholder is filled in when the row is built, not when it is tapped.
            item.action = new UrlOpener("http://community.example/terms");
            items.add(item);
        }

        if ("ko".equals(user.locale)) {
            item = new SettingItem();
            item.title = "개인정보취급방침";
            item.action = new UrlOpener("http://community.example/privacy");
            items.add(item);
        }

        if ("ko".equals(user.locale)) {
            item = new SettingItem();
            item.title = "회원 탈퇴";
            item.action = () -> {
                showQuitDialog();
            };
            items.add(item);
        }

        // The test rows below exist only when Logger2.DEBUG is set.
        if (Logger2.DEBUG) {
            item = new SettingItem();
            item.hasTopGap = true;
            item.title = "startActivity 테스트";
            item.description = "Activity 테스트";
            item.action = () -> {
                showTestDialog(activity);
            };
            items.add(item);
        }

        if (Logger2.DEBUG) {
            item = new SettingItem();
            item.hasTopGap = true;
            item.title = "긴 대화방 테스트 ";
            item.description = "대화방 테스트";
            item.action = () -> {
                generateTestMessages();
            };
            items.add(item);
        }

        return items;
    }

    private void openEventUrl(Activity activity, SettingItem finalEventItem) {
        // The click is recorded before the link is opened, so even if opening fails the badge is
        // not shown on the next rebuild.
        AdPreferences.getInstance().markEventClicked();
        try {
            String url = AdPreferences.getInstance().getEventUrl();
            if (url != null) {
                // For example, with user id 42, a template ending in "?u=[user_id]" becomes
                // "?u=42".
                url = url.replace("[user_id]", "" + UserPrefs.getInstance().getUserId());
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // If no app can handle the link, the exception is caught below and logged, and the
            // badge stays on the current row.
            startActivity(intent);
            Analytics.getInstance(activity).track("Setting", "Url", url, 1);
            // Only the in-memory row changes here; the list is redrawn when onResume rebuilds it.
            finalEventItem.hasBadge = false;
        } catch (Throwable th) {
            Logger2.logError(th);
        }
    }

    /**
     * Taps 1 and 2 show the version dialog, taps 3 to 8 do nothing, and tap 9 tracks an event and
     * resets the count to -5. The next seven taps (-4 to 2) show the dialog again, and the cycle
     * repeats.
     */
    private void onVersionClicked(Activity activity) {
        clickCount++;
        if (clickCount > 8) {
            Analytics.getInstance(activity).track("Setting", "Jagei", "", 1);
            clickCount = -5;
            showNoFeatureMessage();
        } else if (clickCount < 3) {
            Toaster.showDialog("3.5.3", getString(R.string.update_description, "3.5.3"), null);
        }
    }

    /**
     * Each checkbox toggle is written to UserPrefs immediately and shows the animation_restart
     * toast; OK only closes the dialog, so cancelling does not undo a toggle.
     */
    private void showAnimationDialog(Activity activity) {
        Analytics.getInstance(activity).track("Setting", "Animation", "", 1);
        boolean animationChecked = UserPrefs.getInstance().isAnimation();
        boolean backgroundChecked = UserPrefs.getInstance().isBackground();
        CharSequence[] items = new CharSequence[]{getString(R.string.animation_onoff), getString(R.string.background_onoff)};
        boolean[] checkedItems = new boolean[]{animationChecked, backgroundChecked};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Settings");
        builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position, boolean isChecked) {
                Toaster.showToast(R.string.animation_restart, Toast.LENGTH_SHORT);
                // Position 0 is the animation option and position 1 the background option,
                // matching the order of the items array.
                if (position == 0) {
                    UserPrefs.getInstance().setAnimation(isChecked);
                } else if (position == 1) {
                    UserPrefs.getInstance().setBackground(isChecked);
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog animationDialog = builder.create();
        animationDialog.show();
    }

    private void showNewMessageDialog(Activity activity, final SettingItem newMessageItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.allow_new_message_title);

        String[] items = new String[]{getString(R.string.allow_new_message), getString(R.string.disallow_new_message)};
        boolean curSkipNewShip = UserPrefs.getInstance().isSkipNewShip();
        // Option 0 allows new messages and option 1 blocks them, so the checked option mirrors the
        // stored skip flag.
        int checkedItem = curSkipNewShip ? 1 : 0;

        builder.setSingleChoiceItems(items, checkedItem, (dialog, pos) -> {
            boolean newVal = pos == 1;
            // Choosing the option that is already active returns without closing the dialog or
            // saving anything.
            if (curSkipNewShip == newVal) {
                return;
            }
            dialog.dismiss();
            if (newVal) { // off
                Toaster.showToast(R.string.disallow_new_message_desc, Toast.LENGTH_SHORT);
                newMessageItem.value = getString(R.string.allow_new_message_off);
            } else {
                Toaster.showToast(R.string.allow_new_message_desc, Toast.LENGTH_SHORT);
                newMessageItem.value = getString(R.string.allow_new_message_on);
            }
            adapter.notifyDataSetChanged();
            UserPrefs.getInstance().setSkipNewShip(newVal);
            Analytics.getInstance(activity).track("Setting", "SkipNewShip", "" + newVal, 1);

            // After saving, a logged-in ApiRequest is sent with null callbacks, so its result is
            // not handled here.
            new ApiRequest().withLogin().execute(null, null);
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // This event is recorded when the dialog opens, separately from the SkipNewShip event
        // recorded on a change.
        Analytics.getInstance(activity).track("Setting", "BlockNew", "", 1);
    }

    private void openPasscode(Activity activity) {
        Intent intent = new Intent(activity, Passcode2Activity.class);
        // Passcode2Activity reads the "type" extra; this screen always passes 2.
        intent.putExtra("type", 2);
        startActivity(intent);
        Analytics.getInstance(activity).track("Setting", "Passcode", "", 1);
    }

    private void openSpamSetting(Activity activity) {
        Intent intent = new Intent(activity, SpamSettingActivity.class);
        startActivity(intent);
        Analytics.getInstance(activity).track("Setting", "SpamSetting", "", 1);
    }

    private void showScreenModeDialog(Activity activity, SettingItem orientationItem) {
        Analytics.getInstance(activity).track("Setting", "ScreenOrientation", "", 1);

        // labels and values are parallel arrays: a position chosen in the dialog indexes both, so
        // their order must stay the same.
        String[] labels = new String[]{
                getString(R.string.screen_mode_auto),
                getString(R.string.screen_mode_portrait),
                getString(R.string.screen_mode_landscape)
        };
        int[] values = new int[]{
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
        };
        // Converts the stored orientation constant into a list position, for example a stored
        // portrait value becomes position 1.
        int index = UserPrefs.getInstance().getScreenOrientation();
        if (index == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            index = 0;
        } else if (index == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            index = 1;
        } else if (index == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            index = 2;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.screen_mode);
        builder.setSingleChoiceItems(labels, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                Toaster.show(getString(R.string.screen_mode) + ": " + labels[position], Toast.LENGTH_SHORT);
                // The choice is saved before the broadcast below is sent, so any receiver of the
                // broadcast reads the new value.
                UserPrefs.getInstance().setScreenOrientation(values[position]);
                dialog.dismiss();
                orientationItem.value = labels[position];
                adapter.notifyDataSetChanged();
                sendBroadcast(new Intent("com.example.sail.ORIENTATION"));
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showShortcutDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View shortcutView = View.inflate(GlobalApplication.appContext, R.layout.setting_shortcut, null);
        GridView gridView = (GridView) shortcutView.findViewById(R.id.gridview);

        // The grid lists the main app icon first, then every icon from AdNetworks.shortcutIcons,
        // then the notice and pirate icons.
        List<Integer> shortcuts = new ArrayList<>();
        shortcuts.add(R.drawable.icon);
        for (int icon : AdNetworks.shortcutIcons) {
            shortcuts.add(icon);
        }
        shortcuts.add(R.drawable.icon_sail_notice);
        shortcuts.add(R.drawable.icon_sail_pirate);

        // A layout resource of 0 is enough because getView is overridden and inflates its own item
        // layout.
        gridView.setAdapter(new ArrayAdapter<Integer>(activity, 0, shortcuts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.setting_shortcut_item, null);
                }
                Integer icon = getItem(position);
                ((ImageView) convertView.findViewById(R.id.image)).setImageResource(icon);
                return convertView;
            }
        });

        builder.setView(shortcutView);
        builder.setNegativeButton(android.R.string.cancel, null);

        // The dialog is created before the grid's click listener is set so that the listener can
        // dismiss it.
        AlertDialog dialog = builder.create();

        gridView.setOnItemClickListener((av, v, pos, id) -> {
            int icon = (Integer) av.getItemAtPosition(pos);

            Intent shortcutIntent = new Intent();
            // The shortcut always opens SplashActivity, whichever icon was picked.
            shortcutIntent.setComponent(new ComponentName(GlobalApplication.appContext, SplashActivity.class));

            Intent newIntent = new Intent();
            newIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            newIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            newIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, icon));
            // The request goes out as the launcher's install-shortcut broadcast, carrying the
            // target intent, the app name and the chosen icon resource.
            newIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            activity.sendBroadcast(newIntent);
            dialog.dismiss();
        });

        dialog.show();
        Analytics.getInstance(activity).track("Setting", "ShortCut", "", 1);
    }

    /**
     * Row action that opens a fixed link; used for the terms and privacy rows and the settings
     * banner.
     */
    class UrlOpener implements Runnable {
        String url;

        UrlOpener(String url) {
            // Substitutes the current user's id into the link template
            if (url != null)
                url = url.replace("[user_id]", "" + UserPrefs.getInstance().getUserId());
            this.url = url;
        }

        @Override
        public void run() {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                Analytics.getInstance(SettingsActivity.this).track("Setting", "Url", url, 1);
            } catch (Throwable th) {
                Logger2.logError(th);
            }
        }
    }

    /**
     * The share text is the share title followed by the store link; the same title string is also
     * used as the subject.
     */
    private void shareApp(Activity activity) {
        Analytics.getInstance(activity).track("Setting", "Share", "", 1);

        StringBuilder title = new StringBuilder(getString(R.string.app_share_title));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_share_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, title + " https://market.android.com/details?id=com.example.sail");
        startActivity(Intent.createChooser(shareIntent, "Share via.."));
    }

    /**
     * First of two steps for deleting the account: this warning dialog only leads on to
     * showQuitConfirm, and nothing is sent to the server yet.
     */
    private void showQuitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("회원 탈퇴");
        builder.setMessage("성별/나이를 재설정하기 위해서는 탈퇴하지 마시고 앱만 삭제 후 재설치해주세요.\n\n회원 탈퇴를 하면 해당 계정으로 재가입이 불가능합니다. 구매한 진주 및 아이템이 모두 삭제되며 복구할 수 없습니다. 모든 대화가 삭제되며 복구가 불가능합니다. 신고 내용은 사법기관 수사의뢰 목적으로 1년간 보존됩니다. 탈퇴하시겠습니까?");
        builder.setPositiveButton("탈퇴", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                showQuitConfirm();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * names and classes are parallel arrays: the chosen index picks both the label and the
     * activity to start, so the two lists must stay the same length and order.
     */
    private void showTestDialog(Activity activity) {
        final String[] names = new String[]{
                "RegisterActivity",
                "FacebookActivity",
                "MessagePopupActivity",
                "AlreadyQuittedActivity",
                "TooManyAccountsActivity",
                "WelcomeActivity",
                "ReportActivity"
        };
        final Class[] classes = new Class[]{
                RegisterActivity.class,
                FacebookActivity.class,
                MessagePopupActivity.class,
                AlreadyQuittedActivity.class,
                TooManyAccountsActivity.class,
                WelcomeActivity.class,
                ReportActivity.class
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(names, (di, which) -> {
            Intent intent = new Intent(activity, classes[which]);
            startActivity(intent);
        });
        builder.show();
    }

    private void generateTestMessages() {
        // Runs on a new thread so the UI thread does not wait for the database writes.
        new Thread() {
            @Override
            public void run() {
                Toaster.show("make long thread start", Toast.LENGTH_SHORT);
                // Adds 1000 messages to thread id 1, each labelled with its index and the current
                // time, for example "msg[0] " followed by the milliseconds.
                for (int i = 0; i < 1000; i++) {
                    Message msg = new Message();
                    msg.thread_id = 1L;
                    msg.message = "msg[" + i + "] " + System.currentTimeMillis();
                    msg.creation_time = System.currentTimeMillis();
                    MessageDatabase.addMessage(msg);
                }
                Toaster.show("make long thread done", Toast.LENGTH_SHORT);
            }
        }.start();
    }

    private void showNoFeatureMessage() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("SLR Club");
        builder.setMessage("자게이 기능은 이제 없어졌어요. 죄송..");
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * Binds a SettingItem to a recycled row view; each visibility is set in both branches, so a
     * reused view never keeps state from the row it showed before.
     */
    static class SettingsAdapter extends ArrayAdapter<SettingItem> {
        public SettingsAdapter(Context context) {
            // Starts empty; onResume fills it through add.
            super(context, R.layout.setting_list_item, new ArrayList());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.setting_list_item, null);
            }

            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView description = (TextView) convertView.findViewById(R.id.description);
            View top_gap = convertView.findViewById(R.id.top_gap);
            View gap = convertView.findViewById(R.id.gap);
            TextView value = (TextView) convertView.findViewById(R.id.value);

            SettingItem item = getItem(position);
            title.setText(item.title);
            if (TextUtils.isEmpty(item.description)) {
                description.setVisibility(View.GONE);
            } else {
                description.setText(item.description);
                description.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(item.value)) {
                value.setVisibility(View.GONE);
            } else {
                value.setVisibility(View.VISIBLE);
                value.setText(item.value);
            }
            if (item.hasBadge) {
                convertView.findViewById(R.id.badge_icon).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.badge_icon).setVisibility(View.GONE);
            }

            // The first row always shows the top gap, and so does any later row flagged with
            // hasTopGap.
            if (item.hasTopGap || position <= 0) {
                top_gap.setVisibility(View.VISIBLE);
            } else {
                top_gap.setVisibility(View.GONE);
            }
            // Only the last row shows the bottom gap; getCount reflects the rows added in
            // onResume.
            gap.setVisibility(position == (getCount() - 1) ? View.VISIBLE : View.GONE);

            // Rows with an image URL, currently only the settings banner, load it through the
            // shared image loader.
            if (TextUtils.isEmpty(item.imageUrl)) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                GlobalApplication.getImageLoader().displayImage(item.imageUrl, image);
            }

            return convertView;
        }
    }

    static class SettingItem {
        boolean hasTopGap; // 상단 갭
        String title; //타이틀
        String description; //설명
        String value; //값
        String imageUrl; // 이미지
        Runnable action; //클릭동작
        boolean hasBadge; //새글 표시
    }

    /**
     * Returns null when no CPI event is stored or when its "in_setting" flag is missing or false
     * (optBoolean's default). Missing text fields come back from optString as empty strings, which
     * the adapter hides.
     */
    private SettingItem fetchSettingBanner() {
        final JSONObject cpi = AdPreferences.getInstance().getCpiEvent();
        if (cpi == null) return null;
        if (!cpi.optBoolean("in_setting")) return null;
        final SettingItem item = new SettingItem();
        item.title = cpi.optString("title");
        item.hasTopGap = true;
        item.description = cpi.optString("desc");
        item.action = new UrlOpener(cpi.optString("url"));
        item.imageUrl = cpi.optString("image_url");
        return item;
    }

    /**
     * Second deletion step: the typed text must equal the confirmation phrase exactly, with no
     * trimming. Any other input shows an error dialog and sends no request.
     */
    private void showQuitConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        EditText edit = new EditText(this);
        builder.setTitle("회원 탈퇴");
        builder.setView(edit);
        builder.setMessage("회원 탈퇴를 하기 위해서 하단에 탈퇴합니다 라는 다섯 글자를 띄어쓰기 없이 정확히 적어주세요.");
        builder.setPositiveButton("탈퇴", (di, pos) -> {
            if ("탈퇴합니다".equals(edit.getText().toString())) {
                requestQuit();
            } else {
                Toaster.showDialog(null, "문장이 틀렸습니다.", null);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * The progress dialog stays up until the "quit" request reports back; both the success and the
     * error callbacks dismiss it.
     */
    private void requestQuit() {
        final ProgressDialog dialog = ProgressDialog.show(this, null, "탈퇴중..");
        FuncRequest request = new FuncRequest("quit");
        request.execute(data -> {
            onQuitSuccess(dialog, data);
        }, error -> {
            onQuitFailure(dialog, error);
        });
    }

    /**
     * Local messages and user prefs are cleared only after the server confirms. Pressing the
     * thank-you dialog's button returns RESULT_OK with a "quit" extra set to true, then finishes,
     * so the calling activity can react.
     */
    private void onQuitSuccess(ProgressDialog dialog, JSONObject data) {
        dialog.dismiss();
        MessageDatabase.deleteRealAllMessages();
        UserPrefs.getInstance().quit();
        Toaster.showDialog(null, "그동안 이용해주셔서 감사합니다 ㅠ_ㅠ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra("quit", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * On failure only the progress dialog and a toast change; no local data is removed, so the
     * user can try again.
     */
    private static void onQuitFailure(ProgressDialog dialog, VolleyError error) {
        dialog.dismiss();
        Toaster.show("네트워크 상태를 확인 후 다시 시도해주세요.", Toast.LENGTH_SHORT);
    }
}
