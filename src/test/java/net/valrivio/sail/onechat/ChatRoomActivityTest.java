/*
 * Robolectric tests that drive the chat room screen against the test server behind `server.url()`.
 * `pair()` puts the app's user and a "partner" key into one room through `oneChat`. `openRoom()`
 * waits for the live channel's `ChatClientConnectedEvent` before it builds `ChatRoomActivity` from
 * `IntroActivity`'s entry intent. Each test then works the views and checks two sides: the list
 * adapter's `ChatLog` rows, and the room as the partner reads it through `get_chat_log`. The
 * `@After` method closes `ChatClient`, clears `ChatNotifier`'s static `nm` and runs the main
 * looper, so no channel or static value carries into the next test.
 */
package net.valrivio.sail.onechat;

import static net.valrivio.sail.onechat.IntroActivityTest.oneChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import net.valrivio.sail.AppTestBase;
import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.R;
import net.valrivio.sail.activity.ImageViewActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.onechat.activity.ChatRoomActivity;
import net.valrivio.sail.onechat.activity.IntroActivity;
import net.valrivio.sail.onechat.activity.RecordAudioActivity;
import net.valrivio.sail.onechat.logholder.ChatClientConnectedEvent;
import net.valrivio.sail.onechat.model.AudioItem;
import net.valrivio.sail.onechat.model.ChatLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rows are read by adapter position; position 0 is the room's system row once the log is loaded,
 * so the first message sent or received in a test lands at position 1.
 */
public class ChatRoomActivityTest extends AppTestBase {
    /**
     * Kept so a test can drive the room's lifecycle itself, as
     * `partnerVoiceMessagePlaysAndStopsWithTheRoom` does with pause, stop and destroy.
     */
    private ActivityController<ChatRoomActivity> controller;
    /**
     * Set only by `onConnected` and read by `openRoom`'s wait; JUnit builds a new instance for
     * each test, so it starts false every time.
     */
    private boolean connected;

    @After
    public void closeRoom() {
        // Shuts the live channel opened by `sendInitUser` or by the room, so the next test
        // connects anew.
        ChatClient.close();
        // Sets `ChatNotifier`'s static `nm` to null, so whatever it held in this test is not seen
        // by the next one.
        ReflectionHelpers.setStaticField(ChatNotifier.class, "nm", null);
        // Runs the main-looper tasks that closing queued, before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Called through `GlobalApplication.eventBus`, and only while `openRoom` has this test
     * registered.
     */
    @Subscribe
    public void onConnected(ChatClientConnectedEvent event) {
        connected = true;
    }

    /** Puts the app's user and a partner into one room on the server. */
    private static void pair() {
        // The partner asks first and is left waiting, so the app user's `find_room` on the next
        // line is the one that makes the room.
        oneChat("partner", "find_room");
        // The room id comes from the app user's own `find_room` answer; `optInt` gives 0 if the
        // answer has no `oc_id`.
        UserPrefs.getInstance().setOcId(oneChat(UserPrefs.getInstance().getEncUuidForOc(), "find_room").optInt("oc_id"));
        // These are the same two prefs that `roomThatNoLongerExistsReturnsToIntro` sets by hand
        // before it opens the room.
        UserPrefs.getInstance().setHasOcRoom(true);
    }

    /**
     * Opens the room as the entry intent does, its live channel already connected, so that no reload on
     * connecting comes between the test's steps.
     */
    private ChatRoomActivity openRoom() {
        // Registering before `sendInitUser` means the connected event cannot fire before the test
        // listens for it.
        GlobalApplication.eventBus.register(this);
        ChatClient.sendInitUser();
        waitFor(() -> connected);
        // Unregistered at once, so later connect events in the test do not reach this object.
        GlobalApplication.eventBus.unregister(this);
        controller = Robolectric.buildActivity(ChatRoomActivity.class, IntroActivity.getEntryIntent()).setup();
        ChatRoomActivity room = controller.get();
        // Waits for the first load to put at least one row in the list, so callers can read
        // positions at once.
        waitFor(() -> list(room).getCount() > 0);
        return room;
    }

    /**
     * The room's list has the platform id `android.R.id.list`.
     */
    private static ListView list(ChatRoomActivity room) {
        return room.findViewById(android.R.id.list);
    }

    private static ChatLog item(ChatRoomActivity room, int position) {
        return (ChatLog) list(room).getAdapter().getItem(position);
    }

    private static View row(ChatRoomActivity room, int position) {
        // Runs pending main-looper work first, so the list has laid out its current rows.
        shadowOf(Looper.getMainLooper()).idle();
        // `getChildAt` counts only the visible children, so the adapter position is made relative
        // to the first visible one; a row that is scrolled off gives null.
        return list(room).getChildAt(position - list(room).getFirstVisiblePosition());
    }

    /** The room's logs as the partner's client reads them, newest first. */
    private static JSONArray partnerLog() {
        // The partner's view is newest first, so index 0 is the last message sent in the room.
        return oneChat("partner", "get_chat_log").optJSONArray("list");
    }

    @Test
    public void roomShowsTheLogAndPagesBackToOlderLogs() {
        pair();
        // 24 messages make one full page of 20 plus 4 older ones.
        for (int k = 1; k <= 24; k++) {
            oneChat("partner", "chat", "m", "line " + k);
        }
        ChatRoomActivity room = openRoom();
        // The newest message is at the bottom of the list, the last adapter position.
        assertEquals("line 24", item(room, list(room).getCount() - 1).message);
        // The newest page (20 logs) comes first; scrolling to its top row loads the older page above it.
        waitFor(() -> {
            // The selection is set again on every poll, because loading the older page shifts the
            // rows.
            list(room).setSelection(0);
            // 24 messages plus the system row give 25.
            return list(room).getCount() == 25;
        });
        // Once every page is loaded, the system row sits above the oldest message.
        assertTrue(item(room, 0).isSystem());
        assertEquals("line 1", item(room, 1).message);
    }

    @Test
    public void sendTextAndPhoto() throws Exception {
        pair();
        ChatRoomActivity room = openRoom();
        TextView input = room.findViewById(R.id.message_write);
        // Leading and trailing spaces are put in to check that the sent text is trimmed.
        input.setText("  hello there ");
        room.findViewById(R.id.message_btn).performClick();
        // The input box is emptied as soon as send is pressed, before the server answers.
        assertEquals("", input.getText().toString());
        // The row is added at once with `creation_time` 0; that value marks it as not yet
        // confirmed by the server.
        assertEquals(0, item(room, 1).creation_time);
        // The row counts as sent once `creation_time` turns positive.
        waitFor(() -> item(room, 1).creation_time > 0);
        // The partner sees the trimmed text as the newest log.
        assertEquals("hello there", partnerLog().getJSONObject(0).getString("message"));

        File photo = new File(room.getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            // An 800x600 JPEG written to the cache directory, where the picker result will point.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        room.findViewById(R.id.media_send).performClick();
        // Item 0 of the media dialog is the photo choice (item 1 records audio, as the next test
        // shows).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent picker = shadowOf(room).getNextStartedActivityForResult().intent;
        // Answers the picker with an `image_path` extra that names the file written above.
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("image_path", photo.getPath()));
        // The chosen photo waits in the preview until send is pressed.
        assertEquals(View.VISIBLE, room.findViewById(R.id.image_wrapper).getVisibility());
        room.findViewById(R.id.message_btn).performClick();
        assertEquals(View.GONE, room.findViewById(R.id.image_wrapper).getVisibility());
        // The photo is the second message, so its row is at position 2.
        waitFor(() -> item(room, 2).creation_time > 0);
        JSONObject etc = new JSONObject(partnerLog().getJSONObject(0).getString("etc"));
        // The image was uploaded under the server's `files/oc/chat/` path.
        assertTrue(etc.getString("image").startsWith(server.url() + "/files/oc/chat/"));
        // 800x600 arrives as 720x540: width 800 becomes 720, a factor of 0.9, and the height
        // follows, 600 × 0.9 = 540.
        assertEquals("720x540", etc.getString("image_size"));
    }

    @Test
    public void recordAndSendVoiceMessage() throws Exception {
        pair();
        ChatRoomActivity room = openRoom();
        // Recording needs the `RECORD_AUDIO` permission, granted here so no permission prompt
        // comes up.
        shadowOf(room.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        room.findViewById(R.id.media_send).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent recordIntent = shadowOf(room).getNextStartedActivityForResult().intent;
        // The recorder is started from a copy of the intent the room sent, as the system would
        // start it.
        RecordAudioActivity record = Robolectric.buildActivity(RecordAudioActivity.class, new Intent(recordIntent)).setup().get();
        record.findViewById(R.id.record_button).performClick();
        // The microphone's clip, where the recorder was told to write it.
        Files.write(((File) ReflectionHelpers.getField(record, "audioFile")).toPath(), new byte[]{1, 2, 3, 4, 5});
        // Moves the main looper's clock 3100 ms ahead, so the recording runs that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // 3100 ms is shown in whole seconds, as `0:03`.
        assertEquals("0:03", ((TextView) record.findViewById(R.id.record_time)).getText().toString());
        record.findViewById(R.id.record_button).performClick();
        // Stopping the recording finishes the recorder with its result.
        waitFor(record::isFinishing);
        // Hands the recorder's result code and data back to the room, as the system would.
        shadowOf(room).receiveResult(recordIntent, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
        waitFor(() -> item(room, 1).creation_time > 0);
        JSONObject audio = new JSONObject(partnerLog().getJSONObject(0).getString("etc")).getJSONObject("audio");
        // The sent duration is the 3100 ms the clock was moved on, not the shown `0:03`.
        assertEquals(3100, audio.getInt("duration"));
        // The size is the 5 bytes written to `audioFile`.
        assertEquals(5, audio.getInt("size"));
        assertTrue(audio.getString("url").startsWith(server.url() + "/files/oc/audio/"));
    }

    @Test
    public void partnerVoiceMessagePlaysAndStopsWithTheRoom() throws Exception {
        pair();
        ChatRoomActivity room = openRoom();
        File clip = new File(room.getCacheDir(), "clip.3gp");
        Files.write(clip.toPath(), new byte[]{1, 2, 3, 4});
        // Uploaded as the partner's clip, so the room gets a reachable audio URL.
        String url = MediaUtils.uploadWithPrefix(clip, "oc/audio"); // the partner's clip
        oneChat("partner", "chat", "m", "", "etc", "{\"audio\":{\"url\":\"" + url + "\",\"size\":4,\"duration\":11000}}");
        String second = MediaUtils.uploadWithPrefix(clip, "oc/audio");
        oneChat("partner", "chat", "m", "", "etc", "{\"audio\":{\"url\":\"" + second + "\",\"size\":4,\"duration\":9000}}");
        // The system row plus the two voice messages.
        waitFor(() -> list(room).getCount() == 3);
        // The media player now reports 11000 ms for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(11000, 0));
        // The rows are bound again, each to the other clip (as when the list shifts by one): the
        // first clip now reports to the second row.
        View row = row(room, 2), other = row(room, 1);
        list(room).getAdapter().getView(1, row, list(room));
        list(room).getAdapter().getView(2, other, list(room));
        // The row now bound to the first clip shows that clip's 11000 ms duration, not the 9000 ms
        // of the clip it showed before.
        assertEquals("11초", ((TextView) row.findViewById(R.id.audio_duration)).getText().toString());
        // Tapping the clip area starts playback through the shared player.
        row.findViewById(R.id.audio_wrapper).performClick();
        ImageView button = row.findViewById(R.id.audio_button);
        // The play button turns into the stop icon once playback has started.
        waitFor(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_stop_white_36dp);
        // `AudioItem.player` is static, so one player is shared by every audio row.
        assertTrue(AudioItem.player.isPlaying());
        // Leaving the room stops and releases the shared player.
        controller.pause().stop().destroy();
        assertNull(AudioItem.player);
    }

    @Test
    public void aClipCutOffMidwayIsFetchedAgainNotPlayedFromTheCache() throws Exception {
        // Every clip the player opens reports a length of 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AtomicInteger requests = new AtomicInteger();
        AtomicBoolean cut = new AtomicBoolean();
        // Port 0 takes any free port, and the socket listens on loopback only; a backlog of 2
        // covers the two downloads expected.
        try (ServerSocket clips = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // Exactly two connections are served: first a cut-off download, then a whole one.
                for (int i = 1; i <= 2; i++) {
                    try (Socket s = clips.accept()) {
                        requests.incrementAndGet();
                        // One read takes in the request, up to 4096 bytes, before the answer is
                        // written.
                        s.getInputStream().read(new byte[4096]);
                        // The first answer promises 1000 bytes but sends only the 4 bytes of
                        // `clip`, so that download can never be complete; the second promises 4
                        // and sends 4.
                        String length = i == 1 ? "1000" : "4";
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: audio/3gpp\r\nContent-Length: " + length
                                + "\r\n\r\nclip").getBytes());
                        s.getOutputStream().flush();
                        if (i == 1) {
                            Thread.sleep(300);
                            // A linger time of 0 makes the close reset the connection instead of
                            // ending it normally, which cuts the transfer off.
                            s.setSoLinger(true, 0); // the first download breaks off
                        }
                    } catch (Exception ignored) {
                    }
                    // Set after each connection, so it is already true once the first, broken
                    // download has ended.
                    cut.set(true);
                }
            }).start();
            AudioItem item = AudioItem.create(new JSONObject().put("url", "http://127.0.0.1:" + clips.getLocalPort() + "/clip.3gp"));
            // The first play starts the download that gets cut off.
            item.play();
            waitFor(cut::get);
            // The second play has to open a new connection; reusing the partly cached file would
            // leave the count at 1.
            item.play();
            waitFor(item::isPlaying);
            // Two requests show that the partial clip was fetched again.
            assertEquals(2, requests.get());
        }
        // Released here by hand, because this test never opens or destroys a room.
        AudioItem.releasePlayer();
    }

    @Test
    public void liveMessagesArriveAndPartnerLeavingLocksTheRoom() {
        pair();
        // Opened as the app does it: the room connects its live channel itself.
        controller = Robolectric.buildActivity(ChatRoomActivity.class, IntroActivity.getEntryIntent()).setup();
        ChatRoomActivity room = controller.get();
        // Before any message only the system row is shown.
        waitFor(() -> list(room).getCount() == 1);
        oneChat("partner", "chat", "m", "hi");
        // This first message may come from the room's load or over the channel; either way it
        // shows the room is up.
        waitFor(() -> list(room).getCount() == 2);
        // Connected by now; this one can only come over the live channel.
        oneChat("partner", "chat", "m", "still there?");
        // Waits on the last row's text, not the count, since this message must come over the
        // channel.
        waitFor(() -> "still there?".equals(item(room, list(room).getCount() - 1).message));
        // The partner leaving should lock the room for the app user.
        oneChat("partner", "leave_chatroom", "m", "");
        // Once the room is locked, the new-chat button appears and the input area is hidden.
        waitFor(() -> room.findViewById(R.id.new_button).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, room.findViewById(R.id.input_window).getVisibility());
    }

    @Test
    public void exitRoomAfterConfirming() {
        pair();
        ChatRoomActivity room = openRoom();
        // The exit entry is the first item in the toolbar menu.
        Menu menu = room.getToolbar().getMenu();
        assertEquals("나가기", menu.getItem(0).getTitle().toString());
        // Acts as a tap on that menu item, which first asks for confirmation.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("현재 채팅방을 삭제하고 방을 나가시겠습니까?", shadowOf(confirm).getMessage().toString());
        // Confirming deletes the room and closes the screen.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(room::isFinishing);
        // The room flag in prefs is cleared on exit.
        assertFalse(UserPrefs.getInstance().hasOcRoom());
        // The deletion can be seen from the partner's side.
        assertTrue(oneChat("partner", "get_chat_log").optBoolean("deleted"));
        // Leaving the room goes back to the intro screen.
        assertEquals(IntroActivity.class, next(room).getClass());
    }

    @Test
    public void newChatAfterThePartnerLeftMatchesAgain() {
        // Wi-Fi, as in the intro's matching tests.
        IntroActivityTest.onWifi();
        pair();
        // The partner leaves before the room is opened, so it opens already locked.
        oneChat("partner", "leave_chatroom", "m", "");
        // A stranger waits on the server so that the new match has someone to pair with.
        oneChat("stranger", "find_room");
        ChatRoomActivity room = openRoom();
        assertEquals(View.GONE, room.findViewById(R.id.input_window).getVisibility());
        room.findViewById(R.id.new_button).performClick();
        // The new-chat button starts the next screen only once its own work is done, so the test
        // waits for that.
        waitFor(() -> shadowOf(room).peekNextStartedActivity() != null);
        IntroActivity intro = (IntroActivity) next(room);
        // The `start_new` extra tells the intro screen to start matching as soon as it opens.
        assertTrue(intro.getIntent().getBooleanExtra("start_new", false));
        // Matching has started on its own.
        assertFalse(intro.findViewById(R.id.button).isEnabled());
        // Moves the clock on 2 s, the delay the intro tests also wait before matching goes to the
        // server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(intro::isFinishing);
        assertEquals(ChatRoomActivity.class, next(intro).getClass());
        // The server now has the stranger in a room, so the match really happened.
        assertEquals("room", oneChat("stranger", "get_status").optString("status"));
    }

    @Test
    public void copyMessageAndViewImage() throws Exception {
        pair();
        ChatRoomActivity room = openRoom();
        // An image URL under the test server's chat files path.
        String url = server.url() + "/files/oc/chat/1-p.jpg";
        // Extra spaces are kept here to show that copying takes the text as received.
        oneChat("partner", "chat", "m", "  see this  ");
        oneChat("partner", "chat", "m", "", "etc", "{\"image\":\"" + url + "\",\"image_size\":\"80x60\"}");
        // The system row plus the two partner messages.
        waitFor(() -> list(room).getCount() == 3);
        // A long press on the text row opens the message menu; item 0 copies the text.
        row(room, 1).findViewById(R.id.main_text).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = room.getSystemService(ClipboardManager.class);
        // The text is copied untrimmed, spaces included.
        assertEquals("  see this  ", clipboard.getText().toString());
        // Tapping the image opens the image viewer with that image's URL.
        row(room, 2).findViewById(R.id.main_image).performClick();
        Intent viewer = shadowOf(room).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(url, viewer.getStringExtra("url"));
    }

    @Test
    public void tapDropsAnUnsentMessage() throws Exception {
        pair();
        ChatRoomActivity room = openRoom();
        // The server is unreachable from here on, so the next message cannot be sent.
        serverGone();
        ((TextView) room.findViewById(R.id.message_write)).setText("lost");
        room.findViewById(R.id.message_btn).performClick();
        // The unsent message is still added as a row, next to the system row.
        assertEquals(2, list(room).getCount());
        // A tap on a sent row does nothing; on the unsent one it drops it.
        tap(room, 0);
        // Position 0 is the system row, which stays after a tap.
        assertEquals(2, list(room).getCount());
        tap(room, 1);
        // The unsent row at position 1 is removed.
        assertEquals(1, list(room).getCount());
    }

    /** A finger tap on the row's free left side, where the list itself takes the touch. */
    private static void tap(ChatRoomActivity room, int position) {
        // Fetched after a looper idle, so the row's top and height are laid out.
        View row = row(room, position);
        // Aims at the vertical middle of the row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // x = 4 lies at the far left edge, outside the row's own clickable views, so the list
        // handles the touch.
        list(room).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 4, y, 0));
        // The up event comes 20 ms after the down event, which makes it a short tap and not a long
        // press.
        list(room).dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 4, y, 0));
        // Moves the clock 500 ms, so the list's delayed tap handling runs before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void roomThatNoLongerExistsReturnsToIntro() {
        // Room id 7 is set by hand; no `find_room` made it on the server.
        UserPrefs.getInstance().setOcId(7);
        UserPrefs.getInstance().setHasOcRoom(true);
        ChatRoomActivity room = Robolectric.buildActivity(ChatRoomActivity.class, IntroActivity.getEntryIntent()).setup().get();
        // The room closes itself once it finds the room is gone.
        waitFor(room::isFinishing);
        // The stale room flag is cleared.
        assertFalse(UserPrefs.getInstance().hasOcRoom());
        assertEquals(IntroActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
    }
}
