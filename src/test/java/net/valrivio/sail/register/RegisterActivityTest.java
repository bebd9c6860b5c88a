/*
 * Drives the sign-up form through its account chooser, pickers and sign-up button, then checks
 * which screen opens next and what the fake server stored for the account. The device check sends
 * sign-up to RegisterWithPearlActivity when this app is the only one installed or when the
 * de.robv.android.xposed.installer package is present, so tests on the free path install one other
 * app first. The base class clears static sign-in and notice state after each test.
 */
package net.valrivio.sail.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.MainActivity;
import net.valrivio.sail.activity.register.RegisterActivity;
import net.valrivio.sail.activity.register.RegisterWithPearlActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.NoticeDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

public class RegisterActivityTest extends RegisterTestBase {

    @Test
    public void signUpWithChosenAccountOpensMain() {
        // A second package is enough for the device check, even without a launcher activity.
        install("com.example.other", false);
        // The notice is set before the form starts, so the form shows it in a dialog as soon as it
        // opens.
        NoticeDialog.setNotice("Sign-ups are open.", null);
        // form() answers the account chooser with this address, and that fills the email field.
        RegisterActivity form = form("sea@example.com");
        assertEquals("Sign-ups are open.", dialogText());
        assertEquals("sea@example.com", text(form, R.id.email_text));
        // This choice is stored on the server as is_man false.
        form.findViewById(R.id.woman_check).performClick();
        form.findViewById(R.id.year_layout).performClick();
        // Index 45 of the year list is 1995, which both the field and the stored year confirm.
        choose(45);
        form.findViewById(R.id.language_layout).performClick();
        // Index 2 of the language list is stored as locale ja.
        choose(2);
        assertEquals("1995", text(form, R.id.year_text));

        // signUp waits until the form starts an activity and returns that intent without consuming
        // it.
        Intent main = signUp(form);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isFirst", false));
        Map<String, Object> account = server.account("sea@example.com");
        assertEquals(false, account.get("is_man"));
        // The stored year comes back from JSON as a Long, so the expected value is 1995L.
        assertEquals(1995L, account.get("year"));
        assertEquals("ja", account.get("locale"));
        assertTrue(UserPrefs.getInstance().getUser().isExist);
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreanFormPicksAnArea() {
        install("com.example.other", false);
        RegisterActivity form = form("bada@example.com");
        assertEquals(View.GONE, form.findViewById(R.id.language_layout).getVisibility());
        form.findViewById(R.id.man_check).performClick();
        form.findViewById(R.id.area_layout).performClick();
        // Index 2 of the area list is stored as the area name checked below.
        choose(2);
        signUp(form);
        assertEquals("부산", server.account("bada@example.com").get("area"));
        assertEquals("ko", server.account("bada@example.com").get("locale"));
    }

    @Test
    public void googleSignInFillsTheEmailBelowApi26() {
        // SDK_INT is a static field, so it is saved here and restored in finally to keep later
        // tests in the same JVM on the real value.
        int sdk = Build.VERSION.SDK_INT;
        RegisterActivity form;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        // The Google sign-in result will carry this address.
        GoogleSignIn.setSignInEmail("g@example.com");
        try {
            // The form is built inside try so the SDK value is restored even if setup throws.
            form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ShadowActivity.IntentForResult signIn = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(26, signIn.requestCode);
        // The result intent is empty, yet the field fills, so the email comes from the sign-in
        // state set above and not from the intent's extras.
        shadowOf(form).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        assertEquals("g@example.com", text(form, R.id.email_text));
    }

    @Test
    public void hookedOrHiddenAppListNeedsPaidSignUp() {
        // only this app in the list: a privacy hook hides the others
        RegisterActivity form = form("hide@example.com");
        form.findViewById(R.id.man_check).performClick();
        Intent paid = signUp(form);
        assertEquals(RegisterWithPearlActivity.class.getName(), paid.getComponent().getClassName());
        assertEquals("hide@example.com", paid.getStringExtra("email"));
        // No year was picked, so 1990 is the value the form holds without a choice.
        assertEquals(1990, paid.getIntExtra("year", 0));

        // Another app is now listed, but the installer package below still sends sign-up to the
        // paid screen.
        install("com.example.other", false);
        install("de.robv.android.xposed.installer", false);
        form = form("hook@example.com");
        form.findViewById(R.id.man_check).performClick();
        assertEquals(RegisterWithPearlActivity.class.getName(), signUp(form).getComponent().getClassName());
        // The paid path creates no account on the server.
        assertNull(server.account("hook@example.com"));
    }

    @Test
    public void unreachableServerToasts() {
        install("com.example.other", false);
        RegisterActivity form = form("late@example.com");
        form.findViewById(R.id.man_check).performClick();
        // The server stops after the form has loaded but before the tap.
        server.stop();
        form.findViewById(R.id.register).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast begins with register_fail, and more text may follow it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(form.getString(R.string.register_fail)));
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
