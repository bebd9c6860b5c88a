/*
 * Covers PearlGStoreActivity, the Google Play pearl store, with the billing helper of this build.
 * A purchase flow fails unless a test purchase is set; a paid purchase is credited by the server
 * and the total is shown. A purchase that stays owned after a server failure is sent again by the
 * next store as it opens, even if that store is destroyed before the answer. The half-price row
 * appears only when the shifted default time zone makes today a first Saturday, and the server's
 * date decides the sale. Offer-wall rows lead the list unless show_free is false. Each test runs
 * with the default zone restored afterwards.
 */
package net.valrivio.sail.stores;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.ItemStoreActivity;
import net.valrivio.sail.activity.PearlGStoreActivity;
import net.valrivio.sail.ui.EventUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.*;

public class PearlGStoreTest extends StoreTestBase {
    /**
     * Captured when JUnit builds the instance for each test, so zoneBack undoes whatever that
     * test's calls to today set.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void zoneBack() {
        TimeZone.setDefault(zone);
    }

    /**
     * Makes today, as Calendar (and so EventUtil) and the store's server date read it, the first
     * Saturday nearest the real date, or else a Saturday one week off it: the default time zone is
     * shifted by whole days.
     */
    private static void today(boolean firstSaturday) {
        // The date of the current instant in UTC, which the zone offset below is measured from.
        LocalDate now = LocalDate.now(ZoneOffset.UTC);
        LocalDate first = now.with(TemporalAdjusters.firstInMonth(DayOfWeek.SATURDAY));
        LocalDate next = now.plusMonths(1).with(TemporalAdjusters.firstInMonth(DayOfWeek.SATURDAY));
        // Picks whichever first Saturday is closer: if this month's was 19 days ago and next
        // month's is 9 days ahead, the later one wins; on a tie this month's is kept.
        if (ChronoUnit.DAYS.between(now, next) < ChronoUnit.DAYS.between(first, now)) first = next;
        // A week before a first Saturday that is still ahead lands in the previous month, and a
        // week after one that is due or past is a second Saturday, so neither is a first Saturday.
        LocalDate day = firstSaturday ? first : first.plusWeeks(first.isAfter(now) ? -1 : 1);
        // The offset is the day count times 86,400,000 ms, so 9 days ahead gives 777,600,000 and
        // the local calendar reads 9 days on. The nearest first Saturday is at most 17 days away,
        // so the product fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) ChronoUnit.DAYS.between(now, day) * 86_400_000, "Shifted"));
    }

    private static PearlGStoreActivity open(Intent intent, String pearlText) {
        PearlGStoreActivity store = Robolectric.buildActivity(PearlGStoreActivity.class, intent).setup().get();
        waitFor(() -> pearlText.equals(text(store, R.id.perl_text)));
        return store;
    }

    @Test
    public void unpaidFlowFailsAndAPaidOneIsCreditedConsumedAndCounted() throws Exception {
        registerUser("gstore@example.com", true);
        PearlGStoreActivity store = open(null, "You have 0 pearls");

        clickRow(store, "진주 11개 구매");
        assertEquals("결제에 실패했습니다. 돛단배 카페앱에서 문의해주세요", dialogText());
        // Without a test purchase the billing flow answers "not paid", and this dismisses the
        // failure dialog.
        press(AlertDialog.BUTTON_NEGATIVE);

        // The helper hands this purchase to the next purchase flow only and then forgets it.
        IabHelper.setTestPurchase(new Purchase("inapp", "{\"productId\":\"pearl_11\",\"purchaseToken\":\"g1\"}", "sig"));
        clickRow(store, "진주 11개 구매");
        waitFor(() -> dialogText().startsWith("결제가 완료되었습니다."));
        // Confirming the completion dialog starts the credit; the count text reads 11 once the
        // server answers.
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "진주가 총 11개로 충전되었습니다.".equals(dialogText()));
        assertEquals("You have 11 pearls", text(store, R.id.perl_text));
    }

    @Test
    public void anItemLeftOwnedIsCreditedOnReturnAlsoWhenTheStoreClosesFirst() throws Exception {
        registerUser("owned@example.com", true);
        PearlGStoreActivity store = open(null, "You have 0 pearls");
        // Paid, but the server was out of reach: the item stays owned, not consumed.
        serverGone();
        IabHelper.setTestPurchase(new Purchase("inapp", "{\"productId\":\"pearl_11\",\"purchaseToken\":\"g2\"}", "sig"));
        clickRow(store, "진주 11개 구매");
        waitFor(() -> dialog() != null && dialogText().startsWith("돛단배 서버와 통신중 에러가 발생했습니다"));
        // Points the app back at the running server through the sail.server property, so the next
        // store can reach it.
        System.setProperty("sail.server", server.url());

        // The next store hands it to the server as it opens, and is closed before the answer comes.
        ActivityController<PearlGStoreActivity> next = Robolectric.buildActivity(PearlGStoreActivity.class).create();
        // Runs the setup and inventory callbacks that create posted, so the owned purchase is
        // found and sent before destroy.
        shadowOf(Looper.getMainLooper()).idle();
        next.destroy();
        waitFor(() -> pearls() == 11);
    }

    @Test
    public void halfPriceIsSoldOnlyOnTheFirstSaturday() throws Exception {
        // A Sunday of the first week is no first Saturday.
        assertFalse(EventUtil.isFirstSaturday(new GregorianCalendar(2025, Calendar.DECEMBER, 7, 12, 0).getTimeInMillis()));
        registerUser("half@example.com", true);
        // On a Saturday that is not a first Saturday, the 120-pearl row is listed and the
        // half-price row is not.
        today(false);
        PearlGStoreActivity normal = open(null, "You have 0 pearls");
        assertFalse(hasRow(normal, "진주 35개 구매 (50% 할인)"));
        assertTrue(hasRow(normal, "진주 120개 구매"));

        today(true);
        ActivityController<PearlGStoreActivity> controller = Robolectric.buildActivity(PearlGStoreActivity.class).setup();
        PearlGStoreActivity store = controller.get();
        waitFor(() -> "You have 0 pearls".equals(text(store, R.id.perl_text)));
        assertTrue(hasRow(store, "진주 35개 구매 (50% 할인)"));
        // On a first Saturday the half-price 35-pearl row takes the place of the 120-pearl row.
        assertFalse(hasRow(store, "진주 120개 구매"));
        assertTrue(dialogText().startsWith("돛단배는 매달 첫째주 토요일에")); // the popup from onCreate

        // A week on, the store still open: the server's date refuses the half-price row.
        today(false);
        // Crediting 11 pearls gives a changed count that shows when the resumed store has
        // reloaded.
        buyPearls("pearl_11");
        controller.pause().resume();
        waitFor(() -> "You have 11 pearls".equals(text(store, R.id.perl_text)));
        clickRow(store, "진주 35개 구매 (50% 할인)");
        // The refusal ends with the server's date, formatted in the Korean locale from the default
        // zone that is now shifted back to a non-first Saturday.
        assertTrue(dialogText().endsWith("서버 날짜: "
                + new SimpleDateFormat("yyyy-MM-dd (E)", Locale.KOREA).format(new Date())));
    }

    @Test
    public void offerWallsAreOfferedUnlessShowFreeIsOffAndTheItemStoreIsOneTapAway() {
        registerUser("free@example.com", true);
        PearlGStoreActivity store = open(null, "You have 0 pearls");
        // By default the two offer-wall rows come first.
        assertEquals("애드팝콘 무료 충전소", title(store, 0));
        assertEquals("TNK 무료 충전소", title(store, 1));
        // The go button starts the item store.
        store.findViewById(R.id.go_btn).performClick();
        Intent item = shadowOf(store).getNextStartedActivity();
        assertEquals(ItemStoreActivity.class.getName(), item.getComponent().getClassName());

        // With show_free false the offer walls are left out, so the 11-pearl row is first.
        Intent noFree = new Intent(store, PearlGStoreActivity.class).putExtra("show_free", false);
        PearlGStoreActivity paid = open(noFree, "You have 0 pearls");
        assertEquals("진주 11개 구매", title(paid, 0));
        assertFalse(hasRow(paid, "TNK 무료 충전소"));
    }
}
