/*
 * Gives the settings tests shared helpers on top of AppTestBase. They read text views and find,
 * tap and read ListView rows by the text of their title view, running the main looper after each
 * tap. They also read and confirm the latest AlertDialog, switch a stored user to the Korean
 * locale, and read fields of the single user held by the inherited server through reflection.
 */
package net.valrivio.sail.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import net.valrivio.sail.*;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.User;
import net.valrivio.sail.server.SailServer;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Map;

/** Helpers of the settings tests: list rows by title, dialogs, the server's user. */
abstract class SettingsTestBase extends AppTestBase {

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String title(ListView list, int position) {
        return cell(list, position, R.id.title);
    }

    static String cell(ListView list, int position, int id) {
        // Builds a new row view for the position with no recycled view, so rows that are not on
        // screen can be read too; each call inflates a separate view.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row whose title reads the given text, as the user would. */
    static void clickRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(title(list, i))) {
                // Passes the index as both position and row id, so the click listener sees an id
                // equal to the position whatever the adapter's getItemId would return.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Runs the work and dialogs posted by the click before the test goes on to check
                // them.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Also reached for an empty list; the test fails here instead of silently clicking
        // nothing.
        throw new AssertionError("no row " + title);
    }

    /** The class, or else the link, of the screen the activity started last. */
    static String started(android.app.Activity a) {
        android.content.Intent intent = shadowOf(a).getNextStartedActivity();
        // An explicit intent names its component and gives its class name; an implicit one, such
        // as a view of a web address, has no component, so its data string is returned.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok() {
        // Idles the looper so whatever the positive button posts has run when this returns.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void korean(User user) {
        user.locale = "ko";
        user.area = null;
        // The user is saved back through setUser only after both fields are changed.
        UserPrefs.getInstance().setUser(user);
    }

    /** Reads a field of the only user the stand-in server knows. */
    Object serverUser(String field) {
        try {
            Field users = SailServer.class.getDeclaredField("users");
            users.setAccessible(true);
            // Reads the map while holding the server object's monitor.
            synchronized (server) {
                // Takes the first value the map iterates; an empty map throws
                // NoSuchElementException, which is not caught here.
                Object u = ((Map<?, ?>) users.get(server)).values().iterator().next();
                Field f = u.getClass().getDeclaredField(field);
                f.setAccessible(true);
                return f.get(u);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field becomes a test failure that carries the reflective
            // exception.
            throw new AssertionError(e);
        }
    }
}
