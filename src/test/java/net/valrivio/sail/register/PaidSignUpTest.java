/*
 * Tests of the sign-up paths that need a payment or an account check, each driven through real
 * screens against the test server. They cover a pearl sign-up whose payment fails, the
 * too-many-accounts screen signing in with an older account, a quit account coming back through a
 * purchase, and the too-many-accounts screen opened without an email. `tap` clicks a view and then
 * waits, and `useOldAccount` fills in the old-account dialog and waits until its loading text is
 * replaced by the server's answer.
 */
package net.valrivio.sail.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.MainActivity;
import net.valrivio.sail.activity.register.AlreadyQuittedActivity;
import net.valrivio.sail.activity.register.RegisterActivity;
import net.valrivio.sail.activity.register.RegisterWithPearlActivity;
import net.valrivio.sail.activity.register.TooManyAccountsActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.request.FuncRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PaidSignUpTest extends RegisterTestBase {

    /**
     * Each click is followed by a wait, so the work it starts is done before the test reads the
     * screen.
     */
    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /** Asks the old-account dialog for this email and waits for the server's answer. */
    private static void useOldAccount(Activity a, String email) {
        // Opens the dialog that asks for an old account's email.
        tap(a, R.id.old_account);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(email);
        pressOk();
        // The dialog shows text beginning with "Loading" until the server answers.
        waitFor(() -> !dialogText().startsWith("Loading"));
    }

    @Test
    public void unpaidPearlSignUpOffersTheCafeApp() {
        // The intent carries the email, the birth year 1990 and a `true` flag.
        RegisterWithPearlActivity pearl = Robolectric.buildActivity(RegisterWithPearlActivity.class,
                RegisterWithPearlActivity.newIntent("pearl@example.com", 1990, true)).setup().get();
        waitFor(() -> true);
        tap(pearl, R.id.button);
        // The payment does not go through, so the failure message is shown.
        assertEquals("결제에 실패했습니다. 돛단배 카페앱에서 문의해주세요", dialogText());
        pressOk();
        // no cafe app: its market page
        pressOk();
        // With the cafe app not installed, its market page is opened instead.
        assertEquals("market://details?id=com.example.cafe", shadowOf(pearl).getNextStartedActivity().getDataString());
        // The failed payment created no account.
        assertNull(server.account("pearl@example.com"));

        // cancel: the prefs go and the form opens again
        UserPrefs.getInstance().setUserId(5);
        // Cancel clears the prefs, so the user id set just above drops to 0, and the form opens
        // again.
        tap(pearl, R.id.cancel);
        assertEquals(0, UserPrefs.getInstance().getUserId());
        assertEquals(RegisterActivity.class.getName(), shadowOf(pearl).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tooManyAccountsSignsInWithTheOldOne() {
        // An unrelated app is installed, not the cafe app.
        install("com.example.other", false);
        // Three accounts registered from this device.
        for (String email : new String[]{"one@example.com", "two@example.com", "three@example.com"}) {
            registerUser(email, false);
        }
        long oldId = UserPrefs.getInstance().getUserId();
        // Clears the prefs so the next sign-up starts from nothing.
        UserPrefs.getInstance().clear();
        RegisterActivity form = form("four@example.com");
        form.findViewById(R.id.woman_check).performClick();
        Intent intent = signUp(form);
        // The sign-up intent carries the email the user typed.
        assertEquals("four@example.com", intent.getStringExtra("email"));
        TooManyAccountsActivity tooMany = (TooManyAccountsActivity) next(form);

        // An email with no account gets "no user".
        useOldAccount(tooMany, "nobody@example.com");
        assertEquals("no user", dialogText());
        useOldAccount(tooMany, "three@example.com");
        // A known email signs in.
        assertEquals("three@example.com로 로그인 되었습니다.", dialogText());
        pressOk();
        Intent main = shadowOf(tooMany).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen opens with `isFirst` set.
        assertTrue(main.getBooleanExtra("isFirst", false));
        assertEquals(oldId, UserPrefs.getInstance().getUserId());
        assertEquals("three@example.com", UserPrefs.getInstance().getUser().email);
    }

    @Test
    public void quittedAccountRejoinsWithAPurchase() throws Exception {
        install("com.example.other", false);
        registerUser("back@example.com", true);
        // Quits the account on the server.
        call((ok, err) -> new FuncRequest("quit").execute(ok, err));
        // Marks the quit in the local prefs as well.
        UserPrefs.getInstance().quit();
        RegisterActivity form = form("back@example.com");
        form.findViewById(R.id.man_check).performClick();
        // Signing up again with a quit account's email leads to the quit screen.
        assertEquals(AlreadyQuittedActivity.class.getName(), signUp(form).getComponent().getClassName());
        AlreadyQuittedActivity quitted = (AlreadyQuittedActivity) next(form);
        waitFor(() -> true);

        // the billing stand-in answers unpaid: the flow just ends
        tap(quitted, R.id.button);
        // No screen is started when the payment does not go through.
        assertNull(shadowOf(quitted).getNextStartedActivity());
        // The server still has the account as quit.
        assertEquals(true, server.account("back@example.com").get("quit"));

        // This purchase's `developerPayload` has the product id, the email, the year and the flag,
        // separated by commas.
        IabHelper.setTestPurchase(new Purchase("inapp", "{\"productId\":\"cancel_quit\",\"purchaseToken\":\"q1\","
                + "\"developerPayload\":\"cancel_quit,back@example.com,1990,true\"}", "sig"));
        tap(quitted, R.id.button);
        // Waits for the message that rejoining worked.
        waitFor(() -> dialogText().startsWith("성공적으로 재가입"));
        pressOk();
        assertEquals(MainActivity.class.getName(), shadowOf(quitted).getNextStartedActivity().getComponent().getClassName());
        // The server now has the account as not quit.
        assertEquals(false, server.account("back@example.com").get("quit"));
        // the quit flag that hides the user at the next start is gone
        assertFalse(UserPrefs.getInstance().isQuit());
    }

    @Test
    public void missingEmailOpensTheCafeApp() {
        // The cafe app is installed this time.
        install("com.example.cafe", true);
        // Built without an intent, so the screen has no email.
        TooManyAccountsActivity tooMany = Robolectric.buildActivity(TooManyAccountsActivity.class).setup().get();
        waitFor(() -> true);
        tap(tooMany, R.id.button);
        // Without an email the screen shows an error and cannot go on.
        assertTrue(dialogText().startsWith("프로그램 오류로 진행이 불가능합니다."));
        pressOk();
        // Confirming the error opens the cafe app.
        assertEquals("com.example.cafe", shadowOf(tooMany).getNextStartedActivity().getComponent().getPackageName());
    }
}
