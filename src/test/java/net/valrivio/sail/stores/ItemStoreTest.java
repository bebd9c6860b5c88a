/*
 * Runs ItemStoreActivity against the server to cover its main flows. Buying the photo item spends
 * pearls and turns photos on in UserPrefs. With too few pearls the store offers the pearl store,
 * and failures show the server's code or a connection message. The Korean store shows item
 * expiries and a reset item, and the no-ad item removes the bottom banner. Each purchase goes the
 * same way: tap an item row, pick a price row in the item dialog, press Buy, read the confirmation
 * and press Buy again. The open helper waits for the pearl count text, which loads asynchronously.
 */
package net.valrivio.sail.stores;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.ItemStoreActivity;
import net.valrivio.sail.activity.PearlGStoreActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.data.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ItemStoreTest extends StoreTestBase {

    private static ItemStoreActivity open(String pearlText) {
        ItemStoreActivity store = Robolectric.buildActivity(ItemStoreActivity.class).setup().get();
        // The pearl count arrives from the server after setup, so the wait also shows that the
        // first answer has been handled.
        waitFor(() -> pearlText.equals(text(store, R.id.perl_text)));
        return store;
    }

    /** Row i of the open item dialog: "title: price". */
    private static String price(int i) {
        ListView list = dialog().getListView();
        View row = list.getAdapter().getView(i, null, list);
        // Each row of the dialog's list carries a title view and a pearl view; the row is built
        // through the adapter with no recycled view.
        return ((TextView) row.findViewById(R.id.title)).getText() + ": " + ((TextView) row.findViewById(R.id.pearl)).getText();
    }

    /** Picks row i of the open item dialog, Buy, Buy again; returns the confirmation's text. */
    private static String buy(int i) {
        // A null view is enough here, since only the position picks the option.
        dialog().getListView().performItemClick(null, i, i);
        press(AlertDialog.BUTTON_POSITIVE);
        String confirm = dialogText();
        press(AlertDialog.BUTTON_POSITIVE);
        return confirm;
    }

    @Test
    public void buyingThePhotoItemSpendsPearlsAndEnablesPhotos() throws Exception {
        registerUser("item@example.com", true);
        // 11 pearls are credited first, so spending 2 on the one-day option leaves the 9 checked
        // below.
        buyPearls("pearl_11");
        ItemStoreActivity store = open("You have 11 pearls");
        clickRow(store, "Send photos");
        assertEquals("1 day: 2 pearls", price(0));
        assertEquals("Buy Send photos - 1 day for 2 pearls?", buy(0));
        waitFor(() -> "Thank you. The item is yours.".equals(dialogText()));
        waitFor(() -> "You have 9 pearls".equals(text(store, R.id.perl_text)));
        assertTrue(UserPrefs.getInstance().isPhotoEnabled());
    }

    @Test
    public void tooFewPearlsOffersThePearlStore() {
        registerUser("poor@example.com", true);
        ItemStoreActivity store = open("You have 0 pearls");
        clickRow(store, "Remove the bottom ad");
        // With 0 pearls, the second option ("Forever", 36 pearls) is confirmed and then refused by
        // the server.
        assertEquals("Buy Remove the bottom ad - Forever for 36 pearls?", buy(1));
        waitFor(() -> "You do not have enough pearls. Go to the pearl store?".equals(dialogText()));
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button of the refusal dialog starts the Google Play pearl store.
        assertEquals(PearlGStoreActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failuresShowTheirCodeOrTheConnectionError() {
        User user = new User();
        user.email = "unknown@example.com";
        // The user is stored only locally: the server does not know this email, so the pearl count
        // fails to load and a purchase answers with the code "no user".
        UserPrefs.getInstance().setUser(user);
        ItemStoreActivity store = open("Loading failed.");
        clickRow(store, "Send photos");
        buy(0);
        waitFor(() -> "The purchase failed. code: no user".equals(dialogText()));
        // With the server stopped, the next purchase, on the third option, ends in the connection
        // message.
        server.stop();
        clickRow(store, "Send photos");
        buy(2);
        waitFor(() -> "The purchase failed. Please check your connection.".equals(dialogText()));
    }

    @Test
    public void koreanStoreShowsExpiriesAndTheMannerReset() throws Exception {
        User user = registerUser("ko@example.com", false);
        user.locale = "ko";
        UserPrefs.getInstance().setUser(user);
        buyPearls("pearl_35");
        buyItem("photo_24h");
        buyItem("same_area_5_3d");
        // 35 pearls are bought and two items are bought through the server, which leaves the 28
        // shown.
        ItemStoreActivity store = open("You have 28 pearls");
        // The description of an owned timed item gives its expiry down to the minute; the area
        // item instead gives the count added and an expiry day.
        assertTrue(description(store, 0).matches("\\d{4}년 \\d+월 \\d+일 \\d+시 \\d+분까지"));
        assertTrue(description(store, 1).matches("5개 추가: \\d{4}년 \\d+월 \\d+일까지"));
        // The Korean list has the reset item as its fourth row.
        assertEquals("만남성향 초기화", title(store, 3));

        clickRow(store, "Send photos");
        // An item already owned answers with its expiry instead of a price list.
        assertTrue(dialogText().startsWith("You can already send photos until "));
        clickRow(store, "만남성향 초기화");
        // The reset notice is a numbered list, and this checks that it has no third point; its
        // positive button then opens the price list.
        assertTrue(dialogText().startsWith("1. 구매전에") && !dialogText().contains("3. "));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("초기화: 60 pearls", price(0));
    }

    @Test
    public void bottomBannerGoesOnceTheNoAdItemIsBought() throws Exception {
        registerUser("ad@example.com", true);
        buyPearls("pearl_35");
        // The controller is kept so that the lifecycle can be driven to destroy later.
        ActivityController<ItemStoreActivity> controller = Robolectric.buildActivity(ItemStoreActivity.class).setup();
        ItemStoreActivity store = controller.get();
        ViewGroup frame = store.findViewById(R.id.ad_frame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(1, frame.getChildCount());

        clickRow(store, "Remove the bottom ad");
        buy(0);
        waitFor(() -> UserPrefs.getInstance().isNoBottomAd());
        clickRow(store, "Remove the bottom ad");
        assertEquals("You have already purchased this item.", dialogText());
        // Destroying the activity takes the banner out of the frame.
        controller.pause().stop().destroy();
        assertEquals(0, frame.getChildCount());

        // 35 pearls minus the 23 left means the first no-ad option cost 12.
        ItemStoreActivity again = open("You have 23 pearls");
        assertEquals(View.GONE, again.findViewById(R.id.ad_frame).getVisibility());
        // Once the no-ad item is owned, the new store hides the ad frame and lists a single row.
        assertEquals(1, rows(again).getChildCount());
    }
}
