/*
 * Tests the four-digit passcode screen in its roles: set, change and delete from Settings, the
 * start-up check after the splash screen, and back-key handling. type fills the four single-digit
 * fields and idles 300 ms so the screen's posted handling of the completed code runs. A passcode
 * stored in UserPrefs decides whether the Settings row first offers a change-or-delete dialog and
 * whether start-up goes through the check.
 */
package net.valrivio.sail.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.*;

import net.valrivio.sail.*;
import net.valrivio.sail.activity.*;
import net.valrivio.sail.config.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class Passcode2ActivityTest extends SettingsTestBase {

    /**
     * The code must have at least four characters; only the first four are used, one per field.
     */
    private static void type(Activity a, String code) {
        int[] fields = {R.id.password_edit1, R.id.password_edit2, R.id.password_edit3, R.id.password_edit4};
        for (int i = 0; i < 4; i++) {
            ((EditText) a.findViewById(fields[i])).setText(code.substring(i, i + 1));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Taps the passcode row of Settings and builds the screen it starts. */
    private static Activity fromSettings() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickRow((ListView) settings.findViewById(android.R.id.list), settings.getString(R.string.passcode));
        return next(settings);
    }

    @Test
    public void passcodeIsSetChangedAndDeletedFromSettings() {
        registerUser("lock@example.com", true);
        // With no passcode stored, the Settings row opens the set screen directly: the first entry
        // asks for confirmation and the matching second entry stores it, shows a toast and
        // finishes.
        Activity set = fromSettings();
        type(set, "1234");
        assertEquals(set.getString(R.string.passcode_title2), text(set, R.id.password_message));
        type(set, "1234");
        assertEquals("1234", UserPrefs.getInstance().getPasscode());
        assertEquals(set.getString(R.string.passcode_set), ShadowToast.getTextOfLatestToast());
        assertTrue(set.isFinishing());

        Activity change = fromSettings();
        // With a passcode stored, a choice dialog comes first; item 1 changes the passcode, and
        // item 0 (used below) deletes it.
        shadowOf(dialog()).clickOnItem(1);
        type(change, "5678");
        type(change, "5679");
        // After a mismatched confirmation the first entry is kept, so typing 5678 again completes
        // the change.
        assertEquals(change.getString(R.string.passcode_different), text(change, R.id.password_message2));
        type(change, "5678");
        assertEquals("5678", UserPrefs.getInstance().getPasscode());

        Activity delete = fromSettings();
        shadowOf(dialog()).clickOnItem(0);
        assertNull(UserPrefs.getInstance().getPasscode());
        assertEquals(delete.getString(R.string.passcode_removed), ShadowToast.getTextOfLatestToast());
        assertTrue(delete.isFinishing());
    }

    @Test
    public void startCheckLetsTheRightPasscodeInAndClosesAfterFiveWrong() {
        registerUser("check@example.com", true);
        // Marking the welcome as seen lets the splash chain reach the check screen in two steps.
        UserPrefs.getInstance().markSeenWelcome();
        UserPrefs.getInstance().setPasscode("2580");

        Activity check = next(next(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        assertEquals(Passcode2Activity.class, check.getClass());
        // Four wrong entries show a remaining-attempt message and keep the screen open; the fifth
        // shows the finish toast and closes it.
        for (int i = 1; i <= 4; i++) {
            type(check, "0000");
        }
        assertEquals(check.getString(R.string.wrong_passcode, 4), text(check, R.id.password_message2));
        assertFalse(check.isFinishing());
        type(check, "0000");
        assertEquals(check.getString(R.string.wrong_passcode_finish), ShadowToast.getTextOfLatestToast());
        assertTrue(check.isFinishing());

        Activity again = next(next(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        type(again, "2580");
        // The right code forwards to the activity named by nextActivity, here MainActivity.
        Activity main = next(again);
        assertEquals(MainActivity.class, main.getClass());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aNewIntentToTheOpenCheckCountsEachWrongEntryOnce() {
        UserPrefs.getInstance().setPasscode("2580");
        Intent check = new Intent().putExtra("nextActivity", MainActivity.class.getName());
        ActivityController<Passcode2Activity> open = Robolectric.buildActivity(Passcode2Activity.class, check).setup();
        // The same intent is delivered again to the open screen; one wrong entry must still count
        // as 1, not twice.
        open.newIntent(check);
        type(open.get(), "0000");
        assertEquals(open.get().getString(R.string.wrong_passcode, 1), text(open.get(), R.id.password_message2));
    }

    /**
     * Builds the screen with the given type extra and presses back, which must finish it in either
     * role.
     */
    private static Activity back(int type) {
        Activity a = Robolectric.buildActivity(Passcode2Activity.class, new Intent().putExtra("type", type)
                .putExtra("nextActivity", MainActivity.class.getName())).setup().get();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        return a;
    }

    @Test
    public void backSendsTheCheckToTheBackgroundAndEndsTheSetScreenWithItsResult() {
        // Type 1 (start-up check) moves the task to the background; type 2, which Settings uses,
        // finishes with result code 10 instead.
        assertTrue(shadowOf(back(1)).isTaskMovedToBack());
        Activity set = back(2);
        assertFalse(shadowOf(set).isTaskMovedToBack());
        assertEquals(10, shadowOf(set).getResultCode());
    }
}
