package net.valrivio.sail.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import net.valrivio.sail.Analytics;
import net.valrivio.sail.GlobalApplication;

/**
 * Base of the app's screens. From its creation until it is destroyed (or another screen is created
 * or resumed), the screen is GlobalApplication.currentActivity, the activity that Toaster shows
 * its dialogs on, so dialogs from onCreate and onActivityResult find it; each resume tracks
 * getScreenPath().
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The path tracked for this screen; null tracks nothing.
     */
    protected String getScreenPath() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalApplication.currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalApplication.currentActivity = this;

        String path = getScreenPath();
        if (path != null) {
            Analytics.getInstance(this).trackPage(path);
        }
    }

    @Override
    protected void onDestroy() {
        if (GlobalApplication.currentActivity == this) {
            GlobalApplication.currentActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Dismisses a dialog that may be null or already closed.
     */
    protected void dismissDialog(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        dialog.dismiss();
    }

    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
