package net.valrivio.sail.register;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import net.valrivio.sail.AppTestBase;
import net.valrivio.sail.R;
import net.valrivio.sail.activity.register.RegisterActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.NoticeDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** Sign-up screens: dialogs, the account chooser, the installed apps that the device check scans. */
abstract class RegisterTestBase extends AppTestBase {

    /** A device has an ANDROID_ID: the server counts a device's accounts by it. */
    @Before
    public void setDeviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a1d0c0ffee00001");
    }

    /** Sign-ins and notices are statics of the stand-ins and the app; none outlives its test. */
    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
        FacebookSdk.setSignInProfile(null);
        GoogleSignIn.setSignInEmail(null);
        NoticeDialog.setNotice(null, null);
        UserPrefs.lastNotice = null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the dialog in front. */
    static String dialogText() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Taps the positive button of the dialog in front; the dialog posts its listener. */
    static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** Picks an item of the choice dialog in front. */
    static void choose(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        waitFor(() -> true);
    }

    /** Installs an app; a launcher activity makes it startable. */
    static void install(String packageName, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        if (launcher) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addActivityIfNotPresent(main);
            shadowOf(pm).addIntentFilterForActivity(main, filter);
        }
    }

    /** Opens the sign-up form as Welcome does and answers its account chooser with this account. */
    static RegisterActivity form(String email) {
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("authAccount", email).putExtra("accountType", "com.google"));
        return form;
    }

    /** Taps the form's sign-up button and returns the screen it opens. */
    static Intent signUp(Activity form) {
        form.findViewById(R.id.register).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        return shadowOf(form).peekNextStartedActivity();
    }
}
