package net.valrivio.sail.stores;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.ItemStoreActivity;
import net.valrivio.sail.activity.PearlGStoreActivity;
import net.valrivio.sail.ui.EventUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PearlGStoreTest extends StoreTestBase {

    private static PearlGStoreActivity open(Intent intent, String pearlText) {
        PearlGStoreActivity store = Robolectric.buildActivity(PearlGStoreActivity.class, intent).setup().get();
        waitFor(() -> pearlText.equals(text(store, R.id.perl_text)));
        return store;
    }

    private static long date(int month, int day) {
        return new GregorianCalendar(2025, month, day, 12, 0).getTimeInMillis();
    }

    @Test
    public void unpaidFlowFailsAndAPaidOneIsCreditedConsumedAndCounted() throws Exception {
        registerUser("gstore@example.com", true);
        PearlGStoreActivity store = open(null, "You have 0 pearls");

        clickRow(store, "진주 11개 구매");
        assertEquals("결제에 실패했습니다. 돛단배 카페앱에서 문의해주세요", dialogText());
        press(AlertDialog.BUTTON_NEGATIVE);

        IabHelper.setTestPurchase(new Purchase("inapp", "{\"productId\":\"pearl_11\",\"purchaseToken\":\"g1\"}", "sig"));
        clickRow(store, "진주 11개 구매");
        waitFor(() -> dialogText().startsWith("결제가 완료되었습니다."));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "진주가 총 11개로 충전되었습니다.".equals(dialogText()));
        assertEquals("You have 11 pearls", text(store, R.id.perl_text));
    }

    @Test
    public void halfPriceIsSoldOnlyOnTheFirstSaturday() throws Exception {
        assertTrue(EventUtil.isFirstSaturday(date(Calendar.DECEMBER, 6)));
        assertFalse(EventUtil.isFirstSaturday(date(Calendar.DECEMBER, 13)));
        assertFalse(EventUtil.isFirstSaturday(date(Calendar.DECEMBER, 7)));

        registerUser("half@example.com", true);
        PearlGStoreActivity store = open(null, "You have 0 pearls");
        boolean today = EventUtil.isFirstSaturday(System.currentTimeMillis());
        assertEquals(today, EventUtil.isTodayFirstSaturday());
        assertEquals(today, hasRow(store, "진주 35개 구매 (50% 할인)"));
        assertEquals(!today, hasRow(store, "진주 120개 구매"));
        if (!today) {
            // a half-price row left from a store opened on the day is refused
            Method purchase = PearlGStoreActivity.class.getDeclaredMethod("purchase", String.class);
            purchase.setAccessible(true);
            purchase.invoke(store, "pearl_35_half");
            assertTrue(dialogText().endsWith("서버 날짜: "
                    + new SimpleDateFormat("yyyy-MM-dd (E)", Locale.KOREA).format(new Date())));
        }
    }

    @Test
    public void offerWallsAreOfferedUnlessShowFreeIsOffAndTheItemStoreIsOneTapAway() {
        registerUser("free@example.com", true);
        PearlGStoreActivity store = open(null, "You have 0 pearls");
        assertEquals("애드팝콘 무료 충전소", title(store, 0));
        assertEquals("TNK 무료 충전소", title(store, 1));
        store.findViewById(R.id.go_btn).performClick();
        Intent item = shadowOf(store).getNextStartedActivity();
        assertEquals(ItemStoreActivity.class.getName(), item.getComponent().getClassName());

        Intent noFree = new Intent(store, PearlGStoreActivity.class).putExtra("show_free", false);
        PearlGStoreActivity paid = open(noFree, "You have 0 pearls");
        assertEquals("진주 11개 구매", title(paid, 0));
        assertFalse(hasRow(paid, "TNK 무료 충전소"));
    }
}
