/*
 * Builds the alarm settings screen at run time by appending rows to one vertical layout: four
 * checkable toggles read from and written back to the shared UserPrefs singleton, then tappable
 * rows that open the system ringtone picker, an alarm test screen for Korean users, and a
 * notification icon chooser. Toggle changes arrive through onToggled, which maps the tapped view
 * back to its preference. The ringtone picker is started with request code 1, and onActivityResult
 * stores the URI it returns. The icon chooser saves an icon index and posts a preview notification
 * so the choice shows at once.
 */
package net.valrivio.sail.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import net.valrivio.sail.AdNetworks;
import net.valrivio.sail.Analytics;
import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.ad.AdBannerView;
import net.valrivio.sail.ad.CheckableItem;
import net.valrivio.sail.ad.DialogTextItem;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.DensityUtil;

public class AlarmSettingActivity extends ToolbarActivity
        implements CheckableItem.OnToggleListener {

    /**
     * Vertical container that every toggle, divider and spacer is appended to; it must be assigned
     * before any add method runs.
     */
    private LinearLayout contentLayout;
    /**
     * The toggle items are kept as fields so onToggled can tell which row fired by comparing view
     * identity.
     */
    private CheckableItem soundItem;
    private CheckableItem vibrateItem;
    private CheckableItem notiItem;
    private CheckableItem popupItem;
    private AdBannerView adView;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The layout must be inflated before findViewById can reach the ad frame and the content
        // container.
        setContentView(R.layout.alarm_setting);
        adView = new AdBannerView(findViewById(R.id.ad_frame));

        contentLayout = (LinearLayout) findViewById(R.id.linear_content);

        setTitle(R.string.alarm);
        // Rows appear in call order: toggles, gap, menu rows, gap.
        addToggleItems();
        addSpacer();
        addMenuItems();
        addSpacer();

        // This later call replaces the title set above, so the screen shows main_menu_alarm.
        setTitle(R.string.main_menu_alarm);
    }

    @Override
    protected void onDestroy() {
        // Releases the banner before the activity's own teardown runs.
        adView.removeAdView();
        super.onDestroy();
    }

    private void addToggleItems() {
        // Each toggle starts from its saved value, so reopening the screen shows the current
        // settings.
        UserPrefs pref = UserPrefs.getInstance();
        boolean soundAlarm = pref.isAlarmSound();
        boolean notiAlarm = pref.isAlarmNoti();
        boolean vibrateAlarm = pref.isAlarmVibrate();
        boolean popupAlarm = pref.isAlarmPopup();

        soundItem = new CheckableItem(this, R.string.alarm_sound, soundAlarm,
                this);
        vibrateItem = new CheckableItem(this, R.string.alarm_vibrate,
                vibrateAlarm, this);
        notiItem = new CheckableItem(this, R.string.alarm_noti, notiAlarm, this);
        popupItem = new CheckableItem(this, R.string.alarm_popup, popupAlarm,
                this);

        // A color of 0 is fully transparent ARGB, so the first three separators are invisible 1px
        // gaps; the last row gets an opaque light gray line that closes the group.
        addDivider(soundItem.checkedTextView, 0);
        addDivider(vibrateItem.checkedTextView, 0);
        addDivider(notiItem.checkedTextView, 0);
        addDivider(popupItem.checkedTextView, 0xFFDDDDDD);
    }

    private void addSpacer() {
        View view = new View(this);
        // The spacer is 7dp tall.
        contentLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(this, 7.0F));
    }

    private void addDivider(View view, int color) {
        contentLayout.addView(view);
        View vv = new View(this);
        vv.setBackgroundColor(color);
        contentLayout.addView(vv, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    }

    private void addMenuItems() {

        // Captured so the anonymous click listeners below can start activities and log events
        // against this screen.
        final Activity activity = this;

        // RingTone 설정
        DialogTextItem dialogTextItem = new DialogTextItem(this,
                R.string.ringtone,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks the system picker for notification sounds only, with no Silent
                        // entry.
                        Intent intent = new Intent(
                                RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                                RingtoneManager.TYPE_NOTIFICATION);
                        intent.putExtra(
                                RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,
                                false);
                        UserPrefs pref = UserPrefs.getInstance();
                        Uri existingUri = pref.getAlarmUri();
                        // A URI is passed only when one is stored, so with nothing saved the
                        // picker opens with no preselection.
                        if (existingUri != null) {
                            intent.putExtra(
                                    RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                    existingUri);
                        }
                        // Request code 1 must match the ringToneRequest check in onActivityResult,
                        // or the result falls through to super.
                        activity.startActivityForResult(intent, 1);

                        Analytics.getInstance(activity).track("Setting", "Ringtone", "", 1);
                    }
                });
        addDivider(dialogTextItem.textView, 0);

        boolean isKorean = UserPrefs.getInstance().getUser().isKorean();
        // The alarm test row exists only for users flagged Korean; others see just the ringtone
        // and icon rows.
        if (isKorean) {
            dialogTextItem = new DialogTextItem(this, R.string.alarm_test,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity,
                                    AlarmTestActivity.class);
                            startActivity(intent);
                            Analytics.getInstance(activity).track("Setting", "PushTest", "",
                                    1);
                        }
                    });
            addDivider(dialogTextItem.textView, 0);
        }

        dialogTextItem = new DialogTextItem(this, R.string.notification_icon,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNotiIconDialog();
                    }
                });
        addDivider(dialogTextItem.textView, 0xFFDDDDDD);

    }

    @Override
    public void onToggled(CheckedTextView view, boolean checked) {
        // Views are matched by reference against each item's checkedTextView; a view that matches
        // none is ignored.
        if (view == soundItem.checkedTextView) {
            UserPrefs.getInstance().setAlarmSound(checked);
        } else if (view == vibrateItem.checkedTextView) {
            UserPrefs.getInstance().setAlarmVibrate(checked);
        } else if (view == notiItem.checkedTextView) {
            UserPrefs.getInstance().setAlarmNoti(checked);
        } else if (view == popupItem.checkedTextView) {
            UserPrefs.getInstance().setAlarmPopup(checked);
        }
    }

    private void showNotiIconDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated with the application context and no parent; the grid inside gets one cell per
        // entry of AdNetworks.NOTI_ICONS.
        View parent = View.inflate(GlobalApplication.appContext,
                R.layout.setting_noti_icon, null);
        GridView view = (GridView) parent.findViewById(R.id.gridview);
        final Activity activity = this;
        view.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView,
                    ViewGroup parent) {
                // Recycled cells are reused, and only their image is reset for the new position.
                if (convertView == null) {
                    convertView = View
                            .inflate(activity, R.layout.setting_noti_icon_item,
                                    null);
                }
                ImageView imageView = (ImageView) convertView
                        .findViewById(R.id.image);
                imageView.setImageResource(AdNetworks.NOTI_ICONS[position]);

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // The drawable resource id serves as both the item and its id.
                return AdNetworks.NOTI_ICONS[position];
            }

            @Override
            public Object getItem(int position) {
                return AdNetworks.NOTI_ICONS[position];
            }

            @Override
            public int getCount() {
                return AdNetworks.NOTI_ICONS.length;
            }
        });

        // Tapping a cell saves the choice and posts a preview at once; the dialog stays open until
        // a button is pressed.
        view.setOnItemClickListener((parent1, view1, position, id) -> {
            AlarmSettingActivity.this.onIconSelected(parent1,view1,
                    position,id);
        });
        builder.setView(parent);
        // A null listener means OK only closes the dialog, since the choice is already saved.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNeutralButton(R.string.auto, (dialog, which) -> AlarmSettingActivity.this.onAutoIconSelected(dialog,
                which));

        builder.create().show();
        Analytics.getInstance(this).track("Setting", "NotiIcon", "", 1);
    }

    private static void onIconSelected(AdapterView<?> adapterView, View view,
            int position, long l) {
        // The grid position is stored as the index into AdNetworks.NOTI_ICONS, e.g. tapping the
        // third cell saves 2.
        UserPrefs.getInstance().setIconNotiIndex(position);

        Context context = GlobalApplication.appContext;

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is shared with onAutoIconSelected, so each new preview replaces the
        // previous one; auto-cancel removes it once it is tapped and MainActivity's pending intent
        // fires.
        manager.notify(0,
                new NotificationCompat.Builder(context, "NOTI_CHANNEL_GENERAL")
                        .setAutoCancel(true)
                        .setSmallIcon(AdNetworks.NOTI_ICONS[position])
                        .setContentTitle(
                                context.getString(R.string.app_full_name))
                        .setContentText(
                                context.getString(R.string.notification_icon_ok))
                        .setContentIntent(MainActivity.createPendingIntent())
                        .build());
    }

    private static void onAutoIconSelected(DialogInterface dialog, int which) {
        // -1 marks automatic selection and is not a valid icon index; the preview uses the app's
        // fixed notice icon instead.
        UserPrefs.getInstance().setIconNotiIndex(-1);

        Context context = GlobalApplication.appContext;
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(0,
                new NotificationCompat.Builder(context, "NOTI_CHANNEL_GENERAL")
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.icon_minisail_notice)
                        .setContentTitle(
                                context.getString(R.string.app_full_name))
                        .setContentText(context
                                .getString(R.string.notification_icon_auto))
                        .setContentIntent(MainActivity.createPendingIntent())
                        .build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Matches the code passed to startActivityForResult in the ringtone row.
        final int ringToneRequest = 1;
        // A cancelled pick, missing data or any other request code skips saving and goes to the
        // default handling.
        if (requestCode == ringToneRequest && resultCode == RESULT_OK &&
                data != null) {
            Uri uri = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // The stored URI is what the ringtone row later passes as the picker's preselection.
            UserPrefs.getInstance().setAlarmUri(uri);
            Toaster.showToast(R.string.ringtone_ok, Toast.LENGTH_SHORT);

            Logger2.log("Ringtone setting = " + uri);

            return;
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getScreenPath() {
        return "/alarm_setting";
    }

}
