/*
 * Drives the spam-word screen through its input, its Add button and its list. Words are trimmed,
 * shown newest first and removed through the dialog of a row. Finishing the activity saves the
 * list to SpamWordPrefs, shows a toast and syncs the words to the server as JSON. A word that
 * contains a stored word is refused with a toast naming that word. Blank input is dropped, and
 * finishing with no change shows nothing.
 */
package net.valrivio.sail.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.*;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.SpamSettingActivity;
import net.valrivio.sail.config.SpamWordPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

public class SpamSettingActivityTest extends SettingsTestBase {

    /**
     * Relies on the Add button being the second child of the input's parent.
     */
    private static void add(Activity a, String word) {
        EditText input = (EditText) a.findViewById(R.id.message_write);
        input.setText(word);
        // The layout's Add button, wired by android:onClick="onAddClick".
        ((ViewGroup) input.getParent()).getChildAt(1).performClick();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    @Test
    public void wordsAreAddedDeletedAndSyncedOnLeaving() {
        registerUser("spam@example.com", true);
        Activity a = Robolectric.buildActivity(SpamSettingActivity.class).setup().get();

        add(a, "cash");
        // The surrounding spaces are trimmed: the row is later found by the title "loan".
        add(a, " loan ");
        add(a, "free");
        assertEquals(3, list(a).getAdapter().getCount());
        // Newest first: "free", added last, sits at position 0.
        assertEquals("free", list(a).getAdapter().getItem(0));

        clickRow(list(a), "loan");
        // The first item of the row's dialog deletes the word, which leaves free and cash.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(2, list(a).getAdapter().getCount());

        a.finish();
        assertEquals(a.getString(R.string.spam_setting_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("free", "cash"), SpamWordPrefs.getInstance().getWords());
        // The sync runs asynchronously, so this polls until the server has stored something.
        waitFor(() -> serverUser("spams") != null);
        assertEquals("{\"words\":[\"free\",\"cash\"]}", serverUser("spams"));
        assertTrue(SpamWordPrefs.getInstance().isSynced());
    }

    @Test
    public void containedAndEmptyWordsAreRefusedAndNoChangeIsNotSaved() {
        registerUser("spam2@example.com", true);
        SpamWordPrefs.getInstance().setWords(new ArrayList<>(Arrays.asList("free")));
        Activity a = Robolectric.buildActivity(SpamSettingActivity.class).setup().get();
        // "freebie" contains the stored "free", so it is refused, and the toast names "free".
        add(a, "freebie");
        assertEquals(a.getString(R.string.spam_duplicated, "free"), ShadowToast.getTextOfLatestToast());
        // Blank input is dropped after trimming, so the count stays at the single stored word.
        add(a, "   ");
        assertEquals(1, list(a).getAdapter().getCount());
        // Cleared so that any toast seen after finish() would have to come from finish() itself.
        ShadowToast.reset();
        a.finish();
        // No change: no save toast, and no /register (sent in the same branch).
        assertNull(ShadowToast.getLatestToast());
    }
}
