/*
 * Drives WriteNewActivity, which sends a new ship: choosing its ship type and recipients,
 * attaching a photo item, phone verification, and the refusals the app or server gives. Tests open
 * it with createIntent and the starting text, then press the toolbar's first item through send and
 * answer the dialog that follows. Results are read from the latest dialog or toast, the local
 * thread list, or the server as "her".
 */
package net.valrivio.sail.main;

import static org.junit.Assert.*;
import static android.content.DialogInterface.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.facebook.accountkit.*;
import com.google.firebase.auth.FirebaseAuth;

import net.valrivio.sail.*;
import net.valrivio.sail.activity.*;
import net.valrivio.sail.activity.gallery.ImagePickerActivity;
import net.valrivio.sail.data.*;
import net.valrivio.sail.request.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;

public class WriteNewTest extends MainTestBase {

    static WriteNewActivity open(String text) {
        return Robolectric.buildActivity(WriteNewActivity.class, WriteNewActivity.createIntent(text)).setup().get();
    }

    /** Taps the toolbar's Send item; returns the dialog it brings up. */
    static AlertDialog send(WriteNewActivity a) {
        // The current dialog is remembered so that the wait ends only on a new one. A
        // ProgressDialog shown during the request is skipped, so the caller gets the confirm or
        // result dialog.
        AlertDialog before = dialog();
        Menu menu = a.getToolbar().getMenu();
        // Item 0 of the toolbar menu is Send.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        waitFor(() -> dialog() != before && !(dialog() instanceof ProgressDialog));
        return dialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the button's handler before the caller checks its effect.
        idle();
    }

    /** Waits for a dialog whose message has the text. */
    static void awaitDialog(String text) {
        // Matches a substring, so messages with formatted numbers around the text still match.
        waitFor(() -> dialog() != null && shadowOf(dialog()).getMessage().toString().contains(text));
    }

    @Before
    public void pickerSeen() {
        prefs().markWriteNewSelectDialogShown(); // else the ship picker opens by itself
    }

    @Test
    public void picksShipAndRecipientsThenSends() throws Exception {
        WriteNewActivity a = open("Any peer woman out there?");
        a.findViewById(R.id.ship_image).performClick(); // the picker: the current ship first, then the others
        ShipSelectDialog picker = (ShipSelectDialog) ShadowDialog.getLatestDialog();
        // Types after the current one follow in ascending order. For current 1 the grid is 1, 0,
        // 2, 3, so position 3 is type 3. For current 5 it is 5, 0, 1, 2, so position 3 is type 2.
        int current = prefs().getWriteNewShipType(-100), chosen = current <= 2 ? 3 : 2; // the one at position 3
        // Advancing the main looper by time lets the picker's delayed steps run. Closing after a
        // choice is given the longer wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GridView grid = picker.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(3), 3, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(picker.isShowing());
        assertEquals(chosen, prefs().getWriteNewShipType(-100));
        // The write screen's ship image becomes the chosen type's icon from AdNetworks.SHIP_ICONS.
        assertEquals(AdNetworks.SHIP_ICONS[chosen], shadowOf(((ImageView) a.findViewById(R.id.ship_image)).getDrawable()).getCreatedFromResId());
        // Opened with plain show() (no source view), a choice closes it just the same.
        ShipSelectDialog plain = new ShipSelectDialog(a);
        plain.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GridView plainGrid = plain.findViewById(R.id.gridview);
        plainGrid.performItemClick(plainGrid.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(plain.isShowing());

        a.findViewById(R.id.setting_btn).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // After the sheet is dismissed, the woman and peer options leave both the to-man and
        // to-peer prefs at 1.
        sheet.findViewById(R.id.gender_to_woman).performClick();
        sheet.findViewById(R.id.age_to_peer).performClick();
        sheet.dismiss();
        idle();
        assertEquals(1, prefs().getWriteNewToMan());
        assertEquals(1, prefs().getWriteNewToPeer());

        click(send(a), BUTTON_POSITIVE);
        // A successful send finishes the screen and shows the send_good toast.
        waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.send_good), ShadowToast.getTextOfLatestToast());
        MessageThread sent = MessageDatabase.getThreadList().get(0);
        // The sent ship is stored locally as TYPE_SENT_TO_RANDOM, with the chosen ship and the
        // peer mask.
        assertEquals(MessageThread.TYPE_SENT_TO_RANDOM, sent.last_type);
        assertEquals(chosen, sent.ship_type);
        assertEquals(MessageThread.MASK_TO_PEER, sent.is_to_bits);
        be(her, herId); // a woman of the same age has it
        assertEquals("ok", call(new GetThreadRequest(sent.thread_id)).optString("result"));
    }

    @Test
    public void photoItemDecidesGalleryThenServerAnswers() throws Exception {
        WriteNewActivity a = open(null);
        ShadowActivity screen = shadowOf(a);
        // Without the photo item, the attach button offers to buy it, and its positive button
        // opens the item store.
        a.findViewById(R.id.attach_image).performClick();
        AlertDialog chooser = dialog();
        assertEquals(a.getString(R.string.item_send_photo), shadowOf(chooser).getTitle());
        click(chooser, BUTTON_POSITIVE);
        assertEquals(ItemStoreActivity.class.getName(), started(a));

        // Bought with pearls, the item opens the gallery and the picked photo is sent.
        buyPearls("pearl_11");
        buyItem("photo_24h");
        a.findViewById(R.id.attach_image).performClick();
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        File photo = new File(a.getCacheDir(), "sea.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        // The picker returns the file path under image_path, and the preview wrapper becomes
        // visible.
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("image_path", photo.getPath()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_wrapper).getVisibility());
        click(send(a), BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        long sent = MessageDatabase.getThreadList().get(0).thread_id;
        // The photo message is stored after the upload, so the test waits for it. Its message is
        // JSON whose url lies under the server's /files/.
        waitFor(() -> MessageDatabase.getLastMessage(sent).message != null);
        assertTrue(new org.json.JSONObject(MessageDatabase.getLastMessage(sent).message).getString("url").startsWith(server.url() + "/files/"));

        // The server gone: the failure dialog.
        serverGone();
        WriteNewActivity offline = open("Is anyone listening?");
        // With the server gone, the send fails and a dialog with the fail_1 text appears.
        click(send(offline), BUTTON_POSITIVE);
        awaitDialog(offline.getString(R.string.fail_1));
    }

    @Test
    public void phoneVerificationBeforeWritingToWomen() {
        prefs().setUserId(7_000_000L); // newer than the accounts the gate spares
        // Value 1 is what the woman option stored in the first test, so this send goes to women.
        prefs().setWriteNewToMan(1);
        Context app = RuntimeEnvironment.getApplication();
        // The device id and a connected Wi-Fi network are set up before the screen opens.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WriteNewActivity a = open("Hello, dear stranger");
        Menu menu = a.getToolbar().getMenu();
        // Send brings up a support-library AlertDialog. Its positive button starts the sign-in
        // screen for a result.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();

        // Account Kit (request 3) or FirebaseUI (request 2), whichever comes up, signs in this phone.
        FirebaseAuth.setSignInPhoneNumber("+821012345678");
        AccountKit.setSignInPhoneNumber("+821012345678");
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        // Only the request-3 branch needs a login result in the data. The other branch is answered
        // with RESULT_OK and null data.
        Intent data = login.requestCode == 3
                ? new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult(AccountKit.logIn())) : null;
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, data);
        awaitDialog(a.getString(R.string.send_confirm)); // the send goes on
        assertTrue(prefs().isPhoneVerified());
        // The verified number is also stored on the server for this account.
        waitFor(() -> "+821012345678".equals(server.phoneOf("me@example.com")));
    }

    @Test
    public void sameAreaCountThenQuotaExceeded() {
        // Locale and area are set on her User object, which be then stores, so the screen runs as
        // her.
        her.locale = "ko";
        her.area = "서울";
        be(her, herId);
        prefs().setWriteNewToSameArea(1);
        WriteNewActivity a = open("Anyone nearby today?");
        AlertDialog confirm = send(a);
        // The confirm message carries the remaining same-area count. The negative button leaves
        // the screen open.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("3번 남았습니다"));
        click(confirm, BUTTON_NEGATIVE);

        WriteSetting sameArea = new WriteSetting();
        sameArea.to_same_area = true;
        // Three same-area sends made as direct requests use up the count shown above, so the next
        // send from the screen is refused.
        for (int k = 0; k < 3; k++) {
            assertEquals("ok", call(new SendRequest("Nearby " + k, sameArea, null)).optString("result"));
        }
        her.locale = "en";
        click(send(a), BUTTON_POSITIVE);
        awaitDialog("오늘은 너무 많은 배를");
        // Confirming the refusal dialog finishes the screen.
        click(dialog(), BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void repeatedTextAndThrottleAreRefused() {
        WriteNewActivity first = open("Same words, twice over");
        click(send(first), BUTTON_POSITIVE);
        waitFor(first::isFinishing);

        WriteNewActivity again = open("Same words, twice over");
        // The same text a second time is refused with spam_warning, and the edit box is cleared.
        assertEquals(again.getString(R.string.spam_warning), shadowOf(send(again)).getMessage());
        assertEquals("", ((EditText) again.findViewById(R.id.edit_text)).getText().toString());

        me.locale = "ko"; // Korean men wait 30 s between ships
        WriteNewActivity soon = open("Other words this time");
        // The setting button shows the seconds left as digits followed by "s", such as "28s".
        assertTrue(text(soon.findViewById(android.R.id.content), R.id.setting_btn).matches("\\d+s"));
        // Sending before the wait ends brings a refusal dialog instead of the confirm.
        assertTrue(shadowOf(send(soon)).getMessage().toString().startsWith("새로운 돛단배는"));
    }
}
