/*
 * Drives the home screen, MainActivity with its ThreadListFragment, under Robolectric, using the
 * two accounts MainTestBase registers. The static helpers act on the thread list by data row and
 * add the list's header count to get adapter positions. They read results back from the next
 * started intent or the latest alert dialog. Each test opens the screen, changes prefs, the
 * message database or server state, then waits for the list to redraw before checking rows, menus
 * and started screens.
 */
package net.valrivio.sail.main;

import static org.junit.Assert.*;
import static android.content.DialogInterface.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.os.*;
import android.view.*;
import android.widget.*;

import net.valrivio.sail.*;
import net.valrivio.sail.activity.*;
import net.valrivio.sail.config.*;
import net.valrivio.sail.data.*;
import net.valrivio.sail.events.ThreadListChangedEvent;
import net.valrivio.sail.fragment.ThreadListFragment;
import net.valrivio.sail.onechat.activity.IntroActivity;
import net.valrivio.sail.request.*;
import net.valrivio.sail.view.FishView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

public class MainScreenTest extends MainTestBase {

    /**
     * Adds the header views' count so that i counts thread rows only. For example, with one
     * header, i = 1 becomes adapter position 2.
     */
    static void tap(MainActivity a, int i) {
        list(a).performItemClick(null, list(a).getHeaderViewsCount() + i, 0);
    }

    /** Long-presses row i and picks item k of its menu (0 rename, 1 delete, 2 protect, 3 favourite). */
    static void pick(MainActivity a, int i, int k) {
        ListView lv = list(a);
        // Calls the long-click listener directly instead of simulating a touch, so the item menu
        // it shows can then be read as the latest alert dialog.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getHeaderViewsCount() + i, 0);
        shadowOf(dialog()).clickOnItem(k);
        // Idling the main looper runs the chosen item's handler before the caller checks its
        // effect.
        idle();
    }

    static String viewed(MainActivity a) {
        // For a link-opening tap the started intent's data is the URL it views. Because
        // getNextStartedActivity takes the intent off the queue, each call reads the next launch.
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    static String dialogText() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void menuOpensEachScreenAndHomeUiReloads() {
        // setup() runs create, start and resume. The controller is kept so the same instance can
        // be paused and destroyed at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        assertTrue(MainActivity.isRunning);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ThreadListFragment);

        // The two arrays are parallel: the k-th toolbar item must carry titles[k] and open
        // screens[k], and their length must equal the menu size.
        int[] titles = {R.string.main_menu_write, R.string.main_menu_onechat, R.string.main_menu_store, R.string.main_menu_profile,
                R.string.main_menu_alarm, R.string.main_menu_report, R.string.main_menu_delete, R.string.main_menu_settings};
        Class<?>[] screens = {WriteNewActivity.class, IntroActivity.class, ItemStoreActivity.class, MyProfileActivity.class,
                AlarmSettingActivity.class, ReportListActivity.class, DeleteThreadListActivity.class, SettingsActivity.class};
        Menu menu = a.getToolbar().getMenu();
        assertEquals(titles.length, menu.size());
        for (int k = 0; k < titles.length; k++) {
            assertEquals(a.getString(titles[k]), menu.getItem(k).getTitle());
            // Fires the item as a tap would. started() then removes that intent, so each loop turn
            // checks only its own launch.
            menu.performIdentifierAction(menu.getItem(k).getItemId(), 0);
            assertEquals(screens[k].getName(), started(a));
        }

        // Waits for the first list load to finish so that it is not mistaken for the reload
        // checked below.
        waitFor(() -> a.findViewById(R.id.marker_progress).getVisibility() == View.GONE);
        addMessage(4001, 77, "Ahoy from the list", System.currentTimeMillis());
        // The HOME_UI broadcast makes the open list reload from the database, which picks up the
        // message just added without a push or poll.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("net.valrivio.sail.HOME_UI"));
        waitFor(() -> rows(a) == 1);
        assertEquals("Ahoy from the list", text(row(a, 0), R.id.title));

        // Pausing alone, before stop, is enough to clear isRunning.
        controller.pause();
        assertFalse(MainActivity.isRunning);
        controller.stop().destroy();
    }

    @Test
    public void storedScreenModeAnimationAndOneChatSettingsApplyWhenItOpens() {
        // Set before the screen opens, since the stored orientation is checked on the newly
        // created activity.
        prefs().setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        MainActivity a = openMain();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // With animation on, a FishView is the second child beside the background. The second
        // screen below expects only two children once animation is off.
        assertTrue(((ViewGroup) a.findViewById(R.id.background).getParent()).getChildAt(1) instanceof FishView);
        assertTrue(a.getToolbar().getMenu().findItem(R.id.main_menu_onechat).isVisible());

        prefs().setAnimation(false);
        // Both settings are changed before a fresh screen is opened, and the check is made on that
        // new instance.
        prefs().disableOneChat();
        MainActivity plain = openMain();
        assertEquals(2, ((ViewGroup) plain.findViewById(R.id.background).getParent()).getChildCount());
        assertFalse(plain.getToolbar().getMenu().findItem(R.id.main_menu_onechat).isVisible());
    }

    @Test
    public void rowsHeadersEventAndEmptyView() throws Exception {
        MainActivity a = openMain();
        // With no threads the empty view shows, and tapping its title starts WriteNewActivity.
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_title).getVisibility());
        a.findViewById(R.id.empty_title).performClick();
        assertEquals(WriteNewActivity.class.getName(), started(a));

        long now = System.currentTimeMillis();
        // Distinct timestamps give the three threads a fixed order within their sections.
        addMessage(5001, 77, "First sea", now - 3000);
        addMessage(5002, 77, "Second sea", now - 2000);
        addMessage(5003, 77, "Starred sea", now - 1000);
        // Category 100 is the value the long-press favourite item sets, so thread 5003 lands in
        // the favourites section.
        MessageDatabase.updateThreadCategory(5003, 100);
        // With in_list true the event becomes its own first row, which makes four rows for three
        // threads.
        AdPreferences.getInstance().setCpiEvent(new JSONObject().put("in_list", true).put("title", "Pearl week")
                .put("url", "http://event.example/pearl"));
        // Posting ThreadListChangedEvent makes the fragment reload the list.
        GlobalApplication.postEvent(new ThreadListChangedEvent());
        waitFor(() -> rows(a) == 4);
        assertEquals("Pearl week", text(row(a, 0), R.id.title));
        // Only the first row of a section shows the category header, with the section's size in
        // parentheses. Favourites holds 5003, the list holds 5001 and 5002, so row 3 hides its
        // header.
        assertEquals(a.getString(R.string.favorites) + " (1)", text(row(a, 1), R.id.category_text));
        assertEquals(a.getString(R.string.list) + " (2)", text(row(a, 2), R.id.category_text));
        assertEquals(View.GONE, row(a, 3).findViewById(R.id.category_text).getVisibility());

        // Row 1 is the favourite thread, so the chat room opens with thread_id 5003. Row 0, the
        // event, opens its URL instead.
        tap(a, 1);
        Intent room = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(5003, room.getLongExtra("thread_id", 0));
        tap(a, 0);
        assertEquals("http://event.example/pearl", viewed(a));
    }

    @Test
    public void longPressRenamesProtectsStarsAndDeletes() {
        // The ship is sent as "her" and polled in as "me" before the screen opens, so the list
        // starts with exactly one row.
        long id = herShip("Long press me");
        poll(id);
        MainActivity a = openMain();

        pick(a, 0, 0);
        AlertDialog rename = dialog();
        ((EditText) shadowOf(rename).getView()).setText("Captain");
        rename.getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> "Captain".equals(text(row(a, 0), R.id.title)));
        // The new title is saved to the database as well as shown in the row.
        assertEquals("Captain", thread(id).title);

        pick(a, 0, 2);
        // pick idles the main looper, so the database flag can be read at once, while the row's
        // icon needs a redraw to be awaited.
        assertTrue(thread(id).is_protected);
        waitFor(() -> row(a, 0).findViewById(R.id.protected_icon).getVisibility() == View.VISIBLE);
        pick(a, 0, 2);

        pick(a, 0, 3);
        // Favouriting stores category 100, and the single row then carries the favourites header
        // with count 1.
        assertEquals(100, thread(id).category_id);
        waitFor(() -> (a.getString(R.string.favorites) + " (1)").equals(text(row(a, 0), R.id.category_text)));

        // Delete first asks for confirmation with delete_first_message. Only the positive button
        // removes the thread from the list and the database.
        pick(a, 0, 1);
        assertEquals(a.getString(R.string.delete_first_message), dialogText());
        dialog().getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(a) == 0);
        assertNull(thread(id));
        // The server hands the unanswered ship on: it is no longer this user's.
        waitFor(() -> "no thread".equals(call(new GetThreadRequest(id)).optString("result")));
    }

    @Test
    public void koreanHeaderRulesFreePearlsAndVvid() throws Exception {
        // The locale is set on the User object before the screen opens, because the header is
        // built when it opens.
        me.locale = "ko";
        JSONObject ad = new JSONObject().put("image", server.url() + "/files/vvid.png").put("url", "market://details?id=com.example.vvid");
        JSONObject vvid = new JSONObject();
        // The ad has no women's popup: the men's list ad still shows.
        for (String key : new String[]{"male_menu", "female_menu", "male_list", "female_list", "male_popup"}) {
            vvid.put(key, ad);
        }
        AdPreferences.getInstance().setVvidAd(vvid);
        MainActivity a = openMain();
        // Position 0 of the list adapter is the header. It is drawn fresh here so its buttons can
        // be clicked.
        View header = list(a).getAdapter().getView(0, null, list(a));

        header.findViewById(R.id.fl_view_rule).performClick();
        assertEquals("http://forum.example/rules", viewed(a));
        header.findViewById(R.id.iv_vvid).performClick();
        assertEquals("market://details?id=com.example.vvid", viewed(a));

        // With the fatal-error flag set, the free-pearl button shows a notice dialog, which is
        // checked by its opening words.
        prefs().setFatalError(true);
        header.findViewById(R.id.fl_get_pearl).performClick();
        assertTrue(dialogText().startsWith("현재 정식 서버 점검중"));
    }

    @Test
    public void serverRefreshBringsThreadStates() throws Exception {
        // With no thread here there is nothing to ask about: the refresh answers "error" unsent.
        assertEquals("error", call(new ThreadListRequest()).optString("result"));
        // Both ships are polled in so that both threads exist locally before their server state
        // changes.
        long answered = herShip("Reply to me"), vanished = herShip("I will vanish");
        poll(answered, vanished);
        assertEquals(MessageThread.TYPE_TIME_TO_REPLY, thread(answered).last_type);
        // Answered from elsewhere (not stored here), and the other thread deleted by her.
        call(new ReplyRequest("My answer", thread(answered)));
        // be stores her user and id so the next request runs as her. Switching back before the
        // screen opens keeps the app as "me".
        be(her, herId);
        call(new DeleteThreadRequest(vanished, null));
        be(me, meId);

        // The list load asks the server at most once a minute. Clearing lastRefreshTime makes this
        // load refresh the thread states.
        allowRefresh();
        MainActivity a = openMain();
        // Row 0 is the answered thread, now waiting for her reply. Row 1 is the one she deleted,
        // now marked as deleted.
        waitFor(() -> text(row(a, 0), R.id.from).endsWith(a.getString(R.string.thread_wait_reply))
                && text(row(a, 1), R.id.from).endsWith(a.getString(R.string.thread_deleted)));
        assertEquals("My answer", MessageDatabase.getLastMessage(answered).message); // history made to match
    }
}
