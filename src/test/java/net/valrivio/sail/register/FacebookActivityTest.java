/*
 * A single test of sign-up through Facebook login. A notice and a Facebook profile are set before
 * `FacebookActivity` starts. The login screen shows the notice, and logging in stores the profile
 * in `UserPrefs`, then opens `RegisterActivity` and finishes. The form is filled from the profile:
 * it starts with an email built from the Facebook id, the year comes from the birthday, gender is
 * fixed, and the verified Facebook email can be picked instead.
 */
package net.valrivio.sail.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckedTextView;

import com.facebook.FacebookSdk;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.register.FacebookActivity;
import net.valrivio.sail.activity.register.RegisterActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.NoticeDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * `RegisterTestBase` supplies the dialog, text and choice helpers used here.
 */
public class FacebookActivityTest extends RegisterTestBase {

    @Test
    public void loginFillsTheSignUpForm() throws Exception {
        // This notice should appear once, over the login screen.
        NoticeDialog.setNotice("The server moves tonight.", null);
        // The profile the Facebook login will return: its id, gender, birthday and a verified
        // email.
        FacebookSdk.setSignInProfile(new JSONObject().put("id", "1001").put("name", "Mina").put("gender", "female")
                .put("birthday", "04/15/1992").put("email", "mina@example.com").put("verified", true));
        FacebookActivity login = Robolectric.buildActivity(FacebookActivity.class).setup().get();
        assertEquals("The server moves tonight.", dialogText());

        login.findViewById(R.id.login_button).performClick();
        // Login finishes once the next screen has been started.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The profile is stored in prefs before the form opens.
        assertEquals("1001", UserPrefs.getInstance().getFbObject().optString("id"));
        RegisterActivity form = (RegisterActivity) next(login);
        assertTrue(login.isFinishing());
        // the notice already seen is not shown again over the form
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // the form takes the Facebook id as its email, and locks gender and birth year
        assertEquals("1001@facebook.com", text(form, R.id.email_text));
        // The year is taken from the birthday `04/15/1992`.
        assertEquals("1992", text(form, R.id.year_text));
        CheckedTextView man = form.findViewById(R.id.man_check);
        // The profile says female, so tapping the male option leaves it unchecked.
        man.performClick();
        assertFalse(man.isChecked());
        assertTrue(((CheckedTextView) form.findViewById(R.id.woman_check)).isChecked());
        // a verified Facebook email may be chosen instead
        form.findViewById(R.id.email_layout).performClick();
        // Option 1 is the profile's verified email.
        choose(1);
        assertEquals("mina@example.com", text(form, R.id.email_text));
    }
}
