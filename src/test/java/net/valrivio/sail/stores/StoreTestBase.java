/*
 * Gives the store tests helpers for the layout the stores share. A pearl count view sits above the
 * children of linear_content, each with a title, a description and a wrapper view. The helpers
 * find rows by title, tap them and idle the main looper, and read and press the latest dialog.
 */
package net.valrivio.sail.stores;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.valrivio.sail.AppTestBase;
import net.valrivio.sail.R;

import org.robolectric.shadows.ShadowAlertDialog;


/** The stores share one layout: a pearl count and rows (icon, title, description). */
abstract class StoreTestBase extends AppTestBase {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static ViewGroup rows(Activity a) {
        return a.findViewById(R.id.linear_content);
    }

    static String title(Activity a, int i) {
        return ((TextView) rows(a).getChildAt(i).findViewById(R.id.title)).getText().toString();
    }

    static String description(Activity a, int i) {
        TextView v = rows(a).getChildAt(i).findViewById(R.id.description);
        // A hidden description reads as null, so a missing description can be told apart from an
        // empty one.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    static boolean hasRow(Activity a, String title) {
        for (int i = 0; i < rows(a).getChildCount(); i++) {
            if (title.equals(title(a, i))) return true;
        }
        return false;
    }

    static void clickRow(Activity a, String title) {
        for (int i = 0; i < rows(a).getChildCount(); i++) {
            if (title.equals(title(a, i))) {
                // The tap goes to the wrapper view inside the row.
                rows(a).getChildAt(i).findViewById(R.id.wrapper).performClick();
                break;
            }
        }
        // Runs even when no title matched, so a missing row clicks nothing and raises no error
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String dialogText() {
        // A dialog without a message gives the text "null", because String.valueOf turns a null
        // CharSequence into that text.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Presses a button of the latest dialog and runs what it posts. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
