/*
 * Tests the alarm settings screen, whose rows are TextViews found by their visible text. Clicking
 * a toggle row flips the matching UserPrefs flag, the ringtone row round-trips through the system
 * picker, and the icon dialog updates a preview notification. The push test row appears only for
 * users marked Korean.
 */
package net.valrivio.sail.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import net.valrivio.sail.*;
import net.valrivio.sail.activity.*;
import net.valrivio.sail.config.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AlarmSettingActivityTest extends SettingsTestBase {

    /**
     * Matches only direct children of linear_content that are TextViews whose text equals the
     * given string resource; returns null when none matches, which lets a test assert that a row
     * is absent.
     */
    private static View row(Activity a, int title) {
        ViewGroup content = (ViewGroup) a.findViewById(R.id.linear_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(a.getString(title))) {
                return v;
            }
        }
        return null;
    }

    /**
     * The screen posts its icon preview as notification id 0, so this reads the small icon the
     * user would currently see.
     */
    private static Notification preview(Context c) {
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void togglesRingtoneAndIconsAreStored() {
        registerUser("alarm@example.com", true);
        UserPrefs prefs = UserPrefs.getInstance();
        // Initial values are captured rather than assumed, so the checks only require that each
        // click inverts its flag.
        boolean sound = prefs.isAlarmSound(), vibrate = prefs.isAlarmVibrate();
        boolean noti = prefs.isAlarmNoti(), popup = prefs.isAlarmPopup();
        Activity a = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
        // Without korean() on the user, the push test row is not added.
        assertNull(row(a, R.string.alarm_test));

        row(a, R.string.alarm_sound).performClick();
        row(a, R.string.alarm_vibrate).performClick();
        row(a, R.string.alarm_noti).performClick();
        row(a, R.string.alarm_popup).performClick();
        assertEquals(!sound, prefs.isAlarmSound());
        assertEquals(!vibrate, prefs.isAlarmVibrate());
        assertEquals(!noti, prefs.isAlarmNoti());
        assertEquals(!popup, prefs.isAlarmPopup());

        row(a, R.string.ringtone).performClick();
        // The ringtone row starts the picker for a result; feeding RESULT_OK with a picked URI
        // back must store that URI and show the confirmation toast.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, prefs.getAlarmUri());
        assertEquals(a.getString(R.string.ringtone_ok), ShadowToast.getTextOfLatestToast());

        row(a, R.string.notification_icon).performClick();
        AlertDialog dialog = dialog();
        ((GridView) shadowOf(dialog).getView().findViewById(R.id.gridview)).performItemClick(null, 2, 2);
        assertEquals(2, prefs.getIconNotiIndex());
        assertFalse(prefs.isIconNotificationAuto());
        assertEquals(AdNetworks.NOTI_ICONS[2], preview(a).getSmallIcon().getResId());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button's effect is posted to the main looper, so it is idled before checking
        // that the automatic mode and the default icon are restored.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(prefs.isIconNotificationAuto());
        assertEquals(R.drawable.icon_minisail_notice, preview(a).getSmallIcon().getResId());
    }

    @Test
    public void koreanUsersGetThePushTestRow() {
        // Marking the registered user Korean makes the push test row present, and clicking it
        // starts AlarmTestActivity.
        korean(registerUser("alarm-ko@example.com", true));
        Activity a = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
        row(a, R.string.alarm_test).performClick();
        assertEquals(AlarmTestActivity.class.getName(), started(a));
    }
}
