/*
 * Tests the Settings list, whose rows are clicked by their title text through clickRow. Rows start
 * activities, broadcast a launcher shortcut, toggle preferences locally or on the server, and show
 * event and advertising links from server data. The quit row runs a three-dialog flow that wipes
 * the user only after the exact sentence is typed. The version row counts clicks, and the static
 * Logger2.DEBUG flag adds debug rows.
 */
package net.valrivio.sail.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.widget.*;

import net.valrivio.sail.*;
import net.valrivio.sail.activity.*;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

public class SettingsActivityTest extends SettingsTestBase {

    private static ActivityController<SettingsActivity> open() {
        return Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.createIntent()).setup();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    /** Goes through the three quit steps, typing the given sentence in the second. */
    private static void quit(Activity a, String sentence) {
        // The first ok confirms, the sentence goes into the EditText that forms the second
        // dialog's view, and the second ok submits it.
        clickRow(list(a), "회원 탈퇴");
        ok();
        ((EditText) shadowOf(dialog()).getView()).setText(sentence);
        ok();
    }

    @Test
    public void rowsOpenTheirScreensAndStoreTheirChoices() {
        registerUser("settings@example.com", true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity a = open().get();

        clickRow(list(a), a.getString(R.string.passcode));
        Intent passcode = shadowOf(a).getNextStartedActivity();
        assertEquals(Passcode2Activity.class.getName(), passcode.getComponent().getClassName());
        // Settings always opens the passcode screen as type 2, the role that ends with a result
        // rather than sending the task back.
        assertEquals(2, passcode.getIntExtra("type", 0));
        clickRow(list(a), a.getString(R.string.spam_setting));
        assertEquals(SpamSettingActivity.class.getName(), started(a));
        clickRow(list(a), a.getString(R.string.share));
        // Sharing starts a chooser; the actual share intent is wrapped in its EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.example.sail"));

        clickRow(list(a), a.getString(R.string.make_shortcut));
        ((GridView) shadowOf(dialog()).getView().findViewById(R.id.gridview)).performItemClick(null, 1, 1);
        Intent shortcut = shadowOf(a.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SplashActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(a.getResources().getResourceName(AdNetworks.shortcutIcons[0]), ((Intent.ShortcutIconResource)
                shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName);

        clickRow(list(a), a.getString(R.string.animation));
        // The current value is read before the dialog, so item 0 only has to invert it.
        boolean animation = UserPrefs.getInstance().isAnimation();
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(!animation, UserPrefs.getInstance().isAnimation());
        clickRow(list(a), a.getString(R.string.allow_new_message_title));
        shadowOf(dialog()).clickOnItem(1);
        // Item 1 sets skipNewShip on the server asynchronously.
        waitFor(() -> (Boolean) serverUser("skipNewShip"));
        // The screen mode broadcast reaches the home screen below.
        clickRow(list(a), a.getString(R.string.screen_mode));
        shadowOf(dialog()).clickOnItem(2);
        waitFor(() -> main.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Test
    public void eventAndCpiRowsOpenTheirLinks() {
        // Both links contain a [user_id] placeholder that the app replaces with the numeric user
        // id before starting the link.
        server.cpiEvent = Map.<String, Object>of("in_setting", true, "title", "Try Ocean",
                "url", "http://ad.example/?u=[user_id]");
        server.event = Map.<String, Object>of("event_time", System.currentTimeMillis(),
                "event_title", "Pearl week", "event_url", "http://event.example/[user_id]");
        korean(registerUser("event@example.com", true));
        long id = UserPrefs.getInstance().getUserId();

        ActivityController<SettingsActivity> c = open();
        ListView list = list(c.get());
        assertEquals("Try Ocean", title(list, 0));
        assertEquals("Pearl week", title(list, 1));
        // The event appears only at the top, not again further down the list.
        for (int i = 2; i < list.getAdapter().getCount(); i++) {
            assertNotEquals("Pearl week", title(list, i));
        }
        clickRow(list, "Pearl week");
        assertEquals("http://event.example/" + id, started(c.get()));
        clickRow(list, "Try Ocean");
        assertEquals("http://ad.example/?u=" + id, started(c.get()));
        clickRow(list, "개인정보취급방침");
        assertEquals("http://community.example/privacy", started(c.get()));

        // Once seen, the event row leaves the top.
        c.pause().resume();
        assertEquals(c.get().getString(R.string.version), title(list, 1));
    }

    @Test
    public void quitTakesThreeStepsAndWipesTheUser() {
        korean(registerUser("quit@example.com", false));
        // A stored local message lets the test prove that quitting also clears the local message
        // database.
        addMessage(5000L, 0, "hello", 0);
        Activity a = open().get();

        quit(a, "탈퇴합니다");
        // The final dialog appears only after the server call, so the test waits for it before
        // checking the server flag, the local data and UserPrefs.
        waitFor(() -> String.valueOf(shadowOf(dialog()).getMessage()).startsWith("그동안"));
        assertTrue((Boolean) serverUser("quit"));
        assertTrue(MessageDatabase.getMessageList(5000L).isEmpty());
        assertTrue(UserPrefs.getInstance().isQuit());
        assertFalse(UserPrefs.getInstance().getUser().isExist);
        ok();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Confirming the last dialog finishes Settings with RESULT_OK and a "quit" extra set to
        // true for the caller.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("quit", false));
    }

    @Test
    public void quitRefusesAWrongSentenceAndReportsANetworkError() throws Exception {
        korean(registerUser("stay@example.com", true));
        Activity a = open().get();
        // The sentence check is exact, so an added space is refused with an error dialog.
        quit(a, "탈퇴 합니다");
        assertEquals("문장이 틀렸습니다.", shadowOf(dialog()).getMessage());

        serverGone();
        quit(a, "탈퇴합니다");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("네트워크"));
        // A network failure leaves the account unquit on the server and the local user in place.
        assertFalse((Boolean) serverUser("quit"));
        assertTrue(UserPrefs.getInstance().getUser().isExist);
    }

    @Test
    public void versionClicksCycleAndDebugRowsFollowTheFlag() {
        registerUser("version@example.com", true);
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // A null active network makes the device appear offline, which the notice on click 9
        // depends on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity a = open().get();
        // Clicks 1-2 show the version, 3-8 nothing, 9 the "no feature" notice (offline only),
        // then the count restarts at -5: 7 more version dialogs.
        int[] shown = new int[17];
        for (int click = 1; click <= 16; click++) {
            clickRow(list(a), a.getString(R.string.version));
            shown[click] = ShadowAlertDialog.getShownDialogs().size();
        }
        assertEquals(2, shown[8]);
        assertEquals(3, shown[9]);
        // The third dialog shown overall is the notice.
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(2);
        assertEquals("SLR Club", shadowOf(notice).getTitle());
        assertEquals(10, shown[16]);

        int rows = list(a).getAdapter().getCount();
        boolean debug = Logger2.DEBUG;
        // DEBUG is static, so it is restored in finally to keep it from leaking into other tests.
        // With it on, a new Settings screen has two extra rows, and item 6 of the test dialog
        // starts ReportActivity.
        Logger2.DEBUG = true;
        try {
            Activity d = open().get();
            assertEquals(rows + 2, list(d).getAdapter().getCount());
            clickRow(list(d), "startActivity 테스트");
            shadowOf(dialog()).clickOnItem(6);
            assertEquals(ReportActivity.class.getName(), started(d));
        } finally {
            Logger2.DEBUG = debug;
        }
    }
}
