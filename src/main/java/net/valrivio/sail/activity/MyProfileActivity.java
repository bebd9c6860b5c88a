/*
 * Shows the signed-in user's account details as a list of rows and lets the user change a few of
 * them. Fixed rows come from the locally stored user; each resume requests "my_info" and, on
 * success, rebuilds every row and fills in values from the response. Row clicks are dispatched by
 * the row's type to a dialog or another screen. The area dialog writes the new area to both
 * UserPrefs and the shared user object, and onPause compares it with the value snapshotted in
 * onResume to decide whether to send a login request.
 */
package net.valrivio.sail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import net.valrivio.sail.AdNetworks;
import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.ad.AdBannerView;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.User;
import net.valrivio.sail.request.ApiRequest;
import net.valrivio.sail.request.FuncRequest;
import net.valrivio.sail.request.LikeMeetingRequest;

import org.json.JSONObject;

/**
 * Serves as its own Volley listener, so one instance receives both the success and error callbacks
 * of the profile request.
 */
public class MyProfileActivity extends ToolbarActivity implements Response.ErrorListener, Response.Listener {

    private ProfileAdapter adapter;
    /**
     * These row references are reassigned by every buildItems call, so after a rebuild they point
     * at the rows now held by the adapter.
     */
    private ProfileItem perlItem;
    private ListView listView;
    /**
     * Created on the first response that reports an active block and then re-added on later ones,
     * so its text is formatted only at creation.
     */
    private ProfileItem pirateItem;
    private ProfileItem areaItem;
    private ProfileItem prefItem;

    private AdBannerView adFrame;
    private User user = null;
    /**
     * Area as it was at the last onResume; onPause compares against it.
     */
    private String previousArea;
    /**
     * Set from the response; when true the preference row is disabled and its dialog only shows a
     * notice.
     */
    private boolean forceMeeting = false;
    private boolean likeMeeting = false;

    @Override
    public void onResponse(Object response) {
        // Casts without checking, so the profile request must deliver a JSONObject.
        applyProfile((JSONObject) response);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_profile);

        adFrame = new AdBannerView(findViewById(R.id.ad_frame));

        // Read once; onAreaClick mutates this same object, which is what onPause later compares.
        user = UserPrefs.getInstance().getUser();

        adapter = new ProfileAdapter(this, 0, buildItems());
        setupList(adapter);

        setTitle(R.string.main_menu_profile);
    }

    private void setupList(ProfileAdapter adapter) {
        listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Types 0, 2 and 3 match no case and go to the default branch; a jury row click
                // does nothing.
                ProfileItem item = (ProfileItem) parent.getItemAtPosition(position);
                switch (item.type) {
                    case idx_pearl:
                        onPerlClick(view);
                        break;
                    case idx_pref:
                        onPrefClick(view);
                        break;
                    case idx_area:
                        onAreaClick(view);
                        break;
                    case idx_pirate:
                        Toaster.showDialog(getString(R.string.pirate_title), getString(R.string.pirate_description), null);
                        break;
                    case idx_jury:
                        break;
                    default:
                        onImmutableClick(view);
                        break;
                }
            }
        });
    }

    private List<ProfileItem> buildItems() {
        List<ProfileItem> items = new ArrayList<ProfileItem>();
        // The email row puts the address in the title with no body and draws a gap below it.
        newItem(items, 0, user.email, null, false).showDivider = true;
        newItem(items, 2, getString(R.string.gender), getString(user.is_man ? R.string.man : R.string.woman), false);
        // Korean users get a Korean suffix after the year.
        newItem(items, 3, getString(R.string.birth_year), user.year + (UserPrefs.getInstance().getUser().isKorean() ? "년" : ""), false);

        // On a fatal error only the three fixed rows exist and perlItem stays null; onResume also
        // skips the request in this state.
        if (UserPrefs.getInstance().isFatalError()) {
            return items;
        }

        perlItem = newItem(items, idx_pearl, getString(R.string.pearl), getString(R.string.loading), true);

        // The area and preference rows exist only for Korean users, so prefItem and areaItem can
        // be null and are null-checked where used.
        if (UserPrefs.getInstance().getUser().isKorean()) {
            areaItem = newItem(items, idx_area, "지역", user.area == null ? "미설정" : user.area, true);
            prefItem = newItem(items, idx_pref, "성향", getString(R.string.loading), true);
        }

        return items;
    }

    /**
     * Appends the row and returns it so callers can keep a reference and change its text later.
     */
    private static ProfileItem newItem(List<ProfileItem> items, int type, String title, String body, boolean enabled) {
        ProfileItem item = new ProfileItem();
        item.type = type;
        item.title = title;
        item.text = body;
        item.enabled = enabled;
        items.add(item);
        return item;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Taken before the request so any area change made while the screen is visible shows up in
        // onPause.
        this.previousArea = user.area;

        if (UserPrefs.getInstance().isFatalError()) {
            return;
        }

        // The result arrives in onResponse, which calls applyProfile, or in onErrorResponse.
        FuncRequest req = new FuncRequest("my_info");
        req.execute(this, this);
    }

    public void applyProfile(JSONObject json) {
        if ("ok".equals(json.optString("result"))) {
            // Rebuilding creates new row objects, replacing the loading placeholders; the area row
            // reads user.area again.
            adapter.clear();
            List<ProfileItem> items = buildItems();
            for (ProfileItem item : items) {
                adapter.add(item);
            }

            JSONObject userJO = json.optJSONObject("user");

            int perl = userJO.optInt("perl");
            // For example perl 12 shows "12", with a Korean count suffix for Korean users.
            perlItem.text = perl + (UserPrefs.getInstance().getUser().isKorean() ? "개" : "");

            // Treated as epoch milliseconds; optLong gives 0 when absent, which never passes the
            // future check below.
            long blockedTime = userJO.optLong("blocked_time");
            GlobalApplication.setMuteUntil(blockedTime);

            // The block row is appended after the other rows only while the end time is still
            // ahead.
            if (blockedTime > System.currentTimeMillis()) {
                if (pirateItem == null) {
                    pirateItem = new ProfileItem();
                    pirateItem.type = idx_pirate;
                    pirateItem.title = getString(R.string.pirate);
                    pirateItem.text = getString(R.string.pirate_until, DateUtils.formatDateTime(GlobalApplication.appContext, blockedTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
                    pirateItem.enabled = true;
                }
                adapter.add(pirateItem);
            }

            if (UserPrefs.getInstance().getUser().isKorean()) {
                forceMeeting = json.optBoolean("like_meeting_force", false);
                likeMeeting = json.optBoolean("like_meeting", false);

                // A forced setting disables the row; otherwise like_meeting chooses between the
                // two preference labels.
                prefItem.enabled = !forceMeeting;
                if (forceMeeting) {
                    prefItem.text = "만남 성향";
                } else {
                    if (likeMeeting) {
                        prefItem.text = "만남 선호";
                    } else {
                        prefItem.text = "대화 선호";
                    }
                }
            }

            JSONObject profileJO = json.optJSONObject("profile");
            if (profileJO != null) {
                // A new jury row is appended on each success while this timestamp is in the
                // future; it is not kept in a field.
                long jury = profileJO.optLong("jury");
                if (jury > System.currentTimeMillis()) {
                    ProfileItem juryItem = new ProfileItem();
                    juryItem.type = idx_jury;
                    juryItem.title = "심사위원";
                    juryItem.text = DateUtils.formatDateTime(GlobalApplication.appContext, jury, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
                    adapter.add(juryItem);
                }
            }
        } else {
            // A failed result leaves the existing rows and only replaces the pending texts.
            perlItem.text = getString(R.string.loading_failed);
            if (prefItem != null) {
                prefItem.text = getString(R.string.loading_failed);
            }
        }

        // Needed because editing an item's text in place is not seen by the adapter on its own.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A transport error gets the same treatment as a failed result.
        perlItem.text = getString(R.string.loading_failed);
        if (prefItem != null) {
            prefItem.text = getString(R.string.loading_failed);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The area was changed on this screen
        if (previousArea != null && !previousArea.equals(user.area) || previousArea == null && user.area != null) {
            // Sends a login request without listeners, so its outcome is ignored.
            new ApiRequest().withLogin().execute(null, null);
        }
    }

    public void onPerlClick(View view) {
        startActivity(new Intent(this, PearlGStoreActivity.class));
    }

    public void onImmutableClick(View item) {
        Toaster.showDialog(null, getString(R.string.immutable_profile), null);
    }

    public void onPrefClick(View item) {
        if (forceMeeting) {
            Toaster.showDialog("만남 성향", "현재 만남성향으로 설정이 고정되어있습니다.", null);
            return;
        }
        // Preselects index 1 when the row text begins with the meeting prefix; any other text,
        // including the loading label, gives 0.
        final int selected = (prefItem != null && prefItem.text != null && prefItem.text.startsWith("만남")) ? 1 : 0;
        final String[] options = new String[]{"대화 선호", "만남 선호"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("성향 설정");

        builder.setSingleChoiceItems(options, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Index 1 means the meeting preference; the request is not awaited, and the row
                // updates at once.
                final String selection = options[which];
                LikeMeetingRequest req = new LikeMeetingRequest(which == 1);
                req.execute(null, null);
                Toaster.show("성향 설정: " + selection, Toast.LENGTH_SHORT);
                prefItem.text = selection;
                adapter.notifyDataSetChanged();
            }
        });

        builder.setNegativeButton(R.string.close, null);
        builder.create().show();
    }

    public void onAreaClick(View item) {
        String storedArea = UserPrefs.getInstance().getUser().area;
        // When the stored area matches no entry, including null, the first entry is preselected.
        int selectedIndex = 0;
        for (int i = 0; i < AdNetworks.areas.length; i++) {
            if (AdNetworks.areas[i].equals(storedArea)) {
                selectedIndex = i;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("지역 설정");

        builder.setSingleChoiceItems(AdNetworks.areas, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is stored as no area (null), so the row shows the unset label.
                if (which == 0) {
                    UserPrefs.getInstance().setArea(null);
                    user.area = null;
                } else {
                    UserPrefs.getInstance().setArea(AdNetworks.areas[which]);
                    user.area = AdNetworks.areas[which];
                }

                // Only the local state and row change here; the server is told in onPause.
                areaItem.text = (user.area == null) ? "미설정" : user.area;
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.close, null);
        builder.create().show();
    }

    @Override
    public void onDestroy() {
        // Removes the banner before the activity is torn down.
        adFrame.removeAdView();
        super.onDestroy();
    }

    @Override
    protected String getScreenPath() {
        return "/my_profile";
    }

    /**
     * Row types for the clickable rows; the fixed rows use 0, 2 and 3 as literals.
     */
    private static final int idx_pearl = 1;
    private static final int idx_pirate = 5;
    private static final int idx_jury = 6;
    private static final int idx_pref = 7;
    private static final int idx_area = 4;

    private static class ProfileAdapter extends ArrayAdapter<ProfileItem> {

        public ProfileAdapter(Context context, int resource, List<ProfileItem> items) {
            // The resource argument is ignored; rows inflate their own layout in getView.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only fresh views are inflated and bound; recycled views already carry their holder
            // in the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.my_profile_item, null);
                ViewHolder.bindViews(convertView);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            ProfileItem item = getItem(position);
            holder.textView.setText(item.text);
            holder.titleView.setText(item.title);

            // The top gap appears only above the first row.
            if (position == 0) {
                holder.topGapView.setVisibility(View.VISIBLE);
            } else {
                holder.topGapView.setVisibility(View.GONE);
            }
            // A gap shows below rows flagged showDivider and below the last row; with five rows,
            // position 4 gets one.
            holder.gapView.setVisibility(item.showDivider || position == getCount() - 1 ? View.VISIBLE : View.GONE);

            // Row text colour follows enabled, so disabled rows look inactive.
            holder.textView.setTextColor(getContext().getResources().getColorStateList(item.enabled ? R.color.blue_press_white : R.color.disabled_text));

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position).enabled;
        }
    }

    private static class ViewHolder {

        TextView titleView;
        TextView textView;
        View topGapView;
        View gapView;

        /**
         * Must run once per inflated view, since getView reads the holder back from the tag.
         */
        static void bindViews(View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.textView = (TextView) convertView.findViewById(R.id.text);
            holder.topGapView = convertView.findViewById(R.id.top_gap);
            holder.gapView = convertView.findViewById(R.id.gap);
            convertView.setTag(holder);
        }
    }

    /**
     * Mutable row model; type selects the click branch and enabled drives both colour and
     * clickability.
     */
    private static class ProfileItem {

        boolean showDivider;
        boolean enabled;
        int type;
        String title;
        String text;
    }
}
