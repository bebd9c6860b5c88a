/*
 * Tests PearlStoreActivity, the card and gift-certificate store for Korean users, which pays
 * through a separate payment activity. It is reached from a row of the Google Play store and
 * confirms the price, then starts the payment activity for a result with a request code and an
 * APP_PARAM string. An unpaid result is shown as a toast. A result code of "100", even when it
 * arrives while the store is stopped, leads to a completion dialog and a recount of pearls from
 * the server. With a user who is not switched to the ko locale, the store finishes in onCreate.
 */
package net.valrivio.sail.stores;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.example.payment.PaymentActivity;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.PearlGStoreActivity;
import net.valrivio.sail.activity.PearlStoreActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PearlStoreTest extends StoreTestBase {

    /**
     * The locale is switched to ko and saved, because this store finishes in onCreate otherwise.
     */
    private static void registerKorean(String email) {
        User user = registerUser(email, true);
        user.locale = "ko";
        UserPrefs.getInstance().setUser(user);
    }

    @Test
    public void cardPaymentStartsFromThePearlStoreAndAnUnpaidAnswerIsToasted() {
        registerKorean("card@example.com");
        PearlGStoreActivity gstore = Robolectric.buildActivity(PearlGStoreActivity.class).setup().get();
        clickRow(gstore, "상품권/신용카드로 결제하기");
        PearlStoreActivity store = (PearlStoreActivity) next(gstore);
        waitFor(() -> "You have 0 pearls".equals(text(store, R.id.perl_text)));
        // The gift-certificate entry is the fourth row of the card store.
        assertEquals("상품권으로 진주 구매", title(store, 3));

        clickRow(store, "진주 11개 구매");
        // The confirmation ends with the price of the 11-pearl item.
        assertTrue(dialogText().endsWith("1,100원입니다."));
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pay = shadowOf(store).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals(1, pay.requestCode);
        // APP_PARAM has the form "buy_perl,<user id>,1".
        assertEquals("buy_perl," + UserPrefs.getInstance().getUserId() + ",1", pay.intent.getStringExtra("APP_PARAM"));
        Activity payment = Robolectric.buildActivity(PaymentActivity.class, pay.intent).setup().get();
        // The payment activity is run on the launch intent, and its result code and data are
        // handed back as onActivityResult; the toast shows that they were read as unpaid.
        shadowOf(store).receiveResult(pay.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        assertEquals("결제되지 않았습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void giftCertificatesListTheirOwnItemsAndAPaidAnswerRecountsPearls() throws Exception {
        registerKorean("gift@example.com");
        ActivityController<PearlStoreActivity> controller = Robolectric.buildActivity(PearlStoreActivity.class).setup();
        PearlStoreActivity store = controller.get();
        waitFor(() -> "You have 0 pearls".equals(text(store, R.id.perl_text)));
        clickRow(store, "상품권으로 진주 구매");
        // Choosing gift certificates replaces the list with its own three rows.
        assertEquals(3, rows(store).getChildCount());
        clickRow(store, "진주 54개 구매");
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pay = shadowOf(store).getNextStartedActivityForResult();
        // Gift-certificate payments use request code 10, unlike the card's 1.
        assertEquals(10, pay.requestCode);

        // the payment company's server credits the pearls; the SDK answers "100" while the store
        // is still stopped (onActivityResult comes before onResume)
        buyPearls("pearl_35");
        controller.pause().stop();
        // "100" in RESULT_CODE is taken as paid.
        shadowOf(store).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT_CODE", "100"));
        assertTrue(dialogText().startsWith("결제가 완료되었습니다."));
        press(AlertDialog.BUTTON_POSITIVE);
        // After the completion dialog is confirmed, the store asks the server and shows the new
        // total.
        waitFor(() -> "진주가 총 35개로 충전되었습니다.".equals(dialogText()));
        assertEquals("You have 35 pearls", text(store, R.id.perl_text));
    }

    @Test
    public void otherLocalesGetTheOfferWallInstead() {
        registerUser("en@example.com", true);
        // finish() in onCreate: Android runs onDestroy next, never onResume
        PearlStoreActivity store = Robolectric.buildActivity(PearlStoreActivity.class).create().get();
        assertTrue(store.isFinishing());
    }
}
