/*
 * Runs the three-page welcome screen and checks where its last button leads. Without a phone-state
 * grant it shows a dialog, requests the permission and then opens the sign-up form. With the grant
 * it opens FacebookActivity when there is no network, IntroActivity after a dialog when the
 * fatal-error flag is set, and MainActivity for a registered user. Scenarios in one test run in
 * order and share the UserPrefs and connectivity state that earlier steps set.
 */
package net.valrivio.sail.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.MainActivity;
import net.valrivio.sail.activity.register.FacebookActivity;
import net.valrivio.sail.activity.register.RegisterActivity;
import net.valrivio.sail.activity.register.WelcomeActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.onechat.activity.IntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WelcomeActivityTest extends RegisterTestBase {

    /** Starts the welcome screen as the launcher does and taps the button through the three pages. */
    private static WelcomeActivity tapThrough() {
        // Each call builds a fresh activity, so every scenario starts on page one.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Two taps reach the last page, and the third is its start button.
        for (int i = 0; i < 3; i++) {
            welcome.findViewById(R.id.button).performClick();
            waitFor(() -> true);
        }
        return welcome;
    }

    @Test
    public void lastPageAsksPhonePermissionThenOpensRegister() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.button).performClick();
        welcome.findViewById(R.id.button).performClick();
        // Draining posted work lets page three fill in its counter before the text is read.
        waitFor(() -> true);
        // page 3 counts the users up from the floor of 4,824,909 less 120
        assertEquals("4,824,789", text(welcome, R.id.text));
        assertEquals(welcome.getString(R.string.start), text(welcome, R.id.button));

        welcome.findViewById(R.id.button).performClick();
        // The seen-welcome flag is set on the start tap, before the permission dialog is answered.
        assertTrue(UserPrefs.getInstance().isSeenWelcome());
        // An explanation dialog comes first, and only its OK leads to the permission request.
        pressOk();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is recorded first so the activity's own permission check agrees with the
        // result delivered below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The result is delivered by hand with the request code the activity is expected to use.
        welcome.onRequestPermissionsResult(13, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RegisterActivity.class, next(welcome).getClass());
    }

    @Test
    public void lastPageOpensMainFacebookOrOneChat() {
        // Granting up front means none of the scenarios below stops at the permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        // no network: Facebook login instead of the form
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        WelcomeActivity welcome = tapThrough();
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // The welcome screen finishes as it hands off.
        assertTrue(welcome.isFinishing());

        // the main server is down: only the one chat entry is offered
        UserPrefs.getInstance().setFatalError(true);
        welcome = tapThrough();
        // With the fatal-error flag set, the last tap ends at a dialog, and OK leads to
        // IntroActivity.
        pressOk();
        assertEquals(IntroActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // Clearing the flag lets the next scenario take the normal path.
        UserPrefs.getInstance().setFatalError(false);

        // a registered user goes straight to the main screen
        registerUser("welcome@example.com", true);
        // A registered user skips the form and the permission flow.
        welcome = tapThrough();
        assertEquals(MainActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
