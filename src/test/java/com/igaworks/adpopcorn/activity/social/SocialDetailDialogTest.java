/*
 * Drives the promotion detail dialog under Robolectric. show builds a dialog from a promotion key
 * and fixed dialog texts, shows it and drains the main looper. find, click and text locate and
 * press views in a dialog's window by a predicate, such as the label they show. The tests check
 * four things: agreeing to the agreement prompt is stored per promotion key, and afterwards
 * Install, Copy and a share target start the expected intent, clipboard entry and toast; a
 * successful network answer's message is shown; and declining closes the promotion.
 */
package com.igaworks.adpopcorn.activity.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.igaworks.adpopcorn.cores.common.CommonCallback;
import com.igaworks.adpopcorn.cores.data.DialogTexts;
import com.igaworks.adpopcorn.cores.data.PromotionInfo;
import com.igaworks.adpopcorn.cores.model.NetResponse;

import net.valrivio.sail.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

public class SocialDetailDialogTest extends AppTestBase {
    /**
     * JUnit builds a new test object for each test, so each test shows its dialogs over a fresh
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private SocialDetailDialog show(String key) throws Exception {
        PromotionInfo promotion = new PromotionInfo(new JSONObject().put("promotionKey", key).put("title", "Sail"));
        DialogTexts texts = new DialogTexts(new JSONObject().put("installNotice", "Install Sail now")
                .put("shareMessage", "Try Sail!").put("socialEnabled", true).put("installUrl", "market://details?id=sail"));
        SocialDetailDialog dialog = new SocialDetailDialog(activity, DialogHelper.getTheme(activity), promotion, texts,
                new CommonCallback());
        dialog.show();
        // Runs anything show posted to the main looper before the test looks at the dialogs.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Depth-first search that returns the first matching view, the root included, or null. A view
     * that is not a ViewGroup only tests itself, because the loop condition fails at once.
     */
    private static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(Dialog dialog, Predicate<View> test) {
        // No match gives a NullPointerException, which fails the test. The looper is then idled so
        // that work posted by the click handler runs before the assertions.
        find(dialog.getWindow().getDecorView(), test).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Predicate<View> text(String text) {
        // contentEquals compares against any CharSequence, so styled text with the same characters
        // still matches.
        return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    @Test
    public void agreedPromotionInstallsCopiesAndShares() throws Exception {
        PackageInfo kakao = new PackageInfo();
        kakao.packageName = "com.kakao.talk";
        // Once this package is installed with an icon, the dialog is expected to offer a share
        // button tagged with the package name.
        shadowOf(activity.getPackageManager()).installPackage(kakao);
        shadowOf(activity.getPackageManager()).setApplicationIcon(kakao.packageName, new ColorDrawable());
        SocialDetailDialog dialog = show("p1");

        // With no agreement stored for p1, the latest dialog is the agreement prompt, not the
        // detail dialog.
        Dialog agreement = ShadowDialog.getLatestDialog();
        click(agreement, text("Agree"));
        assertFalse(agreement.isShowing());
        // The agreement is stored under agreement_key_ followed by the promotion key, here
        // agreement_key_p1.
        assertTrue(activity.getSharedPreferences("ap_promoting", Context.MODE_PRIVATE).getBoolean("agreement_key_p1", false));

        click(dialog, text("Install"));
        // Install is expected to open the installUrl given in the dialog texts.
        assertEquals("market://details?id=sail", shadowOf(activity).getNextStartedActivity().getDataString());

        click(dialog, text("Copy"));
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy is expected to put the installNotice text on the clipboard and confirm it with a
        // toast.
        assertEquals("Install Sail now", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to the clipboard.", ShadowToast.getTextOfLatestToast());

        click(dialog, v -> kakao.packageName.equals(v.getTag()));
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Sharing is expected as an ACTION_SEND aimed at the tapped package, with shareMessage as
        // its text.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(kakao.packageName, share.getPackage());
        assertEquals("Try Sail!", share.getStringExtra(Intent.EXTRA_TEXT));
        // show returns the newly shown dialog, so assertSame proves that no prompt was opened over
        // it.
        assertSame(show("p1"), ShadowDialog.getLatestDialog()); // agreed once, not asked again
    }

    @Test
    public void successfulAnswerShowsItsMessage() throws Exception {
        SocialDetailDialog dialog = show("p3");
        NetResponse answer = new NetResponse();
        answer.setResult("{\"Result\":true,\"ResultMsg\":\"Shared: 3 pearls\"}");
        // With Result true, the answer's ResultMsg is expected to appear in the dialog showing
        // last.
        dialog.onNetResponseListener(14, answer);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text("Shared: 3 pearls")));
    }

    @Test
    public void decliningTheAgreementClosesThePromotion() throws Exception {
        SocialDetailDialog declined = show("p2");
        // Cancel on the agreement prompt is expected to close the detail dialog as well.
        click(ShadowDialog.getLatestDialog(), text("Cancel"));
        assertFalse(declined.isShowing());
    }
}
