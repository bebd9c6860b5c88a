/*
 * Tests the chat room's main screen and the outcomes of sending a reply. The first two tests open
 * a room, check what is drawn and stored, and send text or a picked photo. reply() copies
 * sendReply's steps: it marks the thread TYPE_TRY_TO_SENDING, then routes the ReplyRequest
 * response or error through SendCallback before call returns. It then reports the thread's new
 * last_type. photo() writes a small PNG that GalleryTest also uploads.
 */
package net.valrivio.sail.chat;

import static net.valrivio.sail.data.MessageDatabase.*;
import static net.valrivio.sail.data.MessageThread.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.*;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.*;
import net.valrivio.sail.activity.gallery.ImagePickerActivity;
import net.valrivio.sail.data.*;
import net.valrivio.sail.request.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.util.concurrent.CountDownLatch;

public class ChatRoomTest extends ChatTestBase {

    @Test
    public void openRoomShowsTheThreadMarksItReadLoadsTheServerLogAndSendsTheReply() {
        MessageThread thread = receivedThread("hello there");
        long id = thread.thread_id;
        // Answered from another phone and answered back: the server's log holds two more messages.
        call(new ReplyRequest("from my other phone", thread));
        // Replying as a and switching back to b leaves b as the current user, with the partner's
        // answer in the server log.
        registerUser("a@example.com", true);
        call(new ReplyRequest("got it", thread));
        registerUser("b@example.com", false);
        CountDownLatch busy = new CountDownLatch(1); // the database's thread is busy when the log arrives
        // The queued action holds the database thread on the latch, so writes made when the log
        // arrives wait until countDown below.
        runAfterWrites(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ChatRoomActivity room = openRoom(id);
        TextView header = room.findViewById(R.id.header_text);
        // Released only after the room and its header view exist, so the server log is merged into
        // a room that is already drawn.
        busy.countDown();
        ListView list = room.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 4); // the header and the log's three messages
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Partner's country: en", header.getText().toString());
        assertEquals("Man - Sail", room.getTitle().toString());
        assertEquals("hello there", rowText(room, 0));
        // Row 2 is the third message, the partner's "got it", so the log from the other phone is
        // merged in order after "hello there".
        assertEquals("got it", rowText(room, 2));
        // Opening the room marks the thread read; me_read_time becomes positive once that write is
        // done.
        waitFor(() -> getMessageThread(id).me_read_time > 0);

        setText(room, R.id.message_write, "hi back");
        room.findViewById(R.id.message_btn).performClick();
        // Send closes the room at once; the stored message, the "Sent." toast and the
        // TYPE_WAIT_REPLY state arrive asynchronously.
        assertTrue(room.isFinishing());
        waitFor(() -> "hi back".equals(getLastMessage(id).message));
        assertEquals("Sent.", toast());
        assertEquals(TYPE_WAIT_REPLY, getMessageThread(id).last_type);
    }

    @Test
    public void photoReplyNeedsThePhotoItemThenUploadsThePickedImage() throws Exception {
        long id = receivedThread("send me a photo").thread_id;
        ChatRoomActivity room = openRoom(id);
        // Without the photo item, the attach button shows a dialog whose positive button opens the
        // item store.
        nextDialog(room.findViewById(R.id.attach_image)::performClick);
        click(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(ItemStoreActivity.class.getName(), started(room));

        buyPearls("pearl_11");
        buyItem("photo_24h");
        // With pearls and the photo_24h item bought, the same button goes straight to the image
        // picker.
        room.findViewById(R.id.attach_image).performClick();
        Intent picker = shadowOf(room).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("image_path", photo().getPath()));
        assertEquals(View.VISIBLE, room.findViewById(R.id.image_wrapper).getVisibility());

        setText(room, R.id.message_write, "me");
        room.findViewById(R.id.message_btn).performClick();
        // Two messages are the received one and the sent one; the sent one is stored as JSON with
        // the text and the url of the uploaded file.
        waitFor(() -> getMessageList(id).size() == 2);
        JSONObject sent = new JSONObject(getLastMessage(id).message);
        assertEquals("me", sent.getString("message"));
        assertTrue(sent.getString("url").startsWith(server.url() + "/files/"));
    }

    @Test
    public void everySendResultMovesTheThreadOnFromSending() throws Exception {
        MessageThread thread = receivedThread("hello");
        long id = thread.thread_id;
        // A photo without the photo item fails: the thread ends in TYPE_FAIL_TO_REPLY and a toast
        // explains.
        assertEquals(TYPE_FAIL_TO_REPLY, reply("photo", thread, photo()));
        assertTrue(toast().startsWith("Sending photos is not enabled"));

        // A missing image file fails the send, and the unsent text shows again in the input box
        // when the room is reopened.
        assertEquals(TYPE_FAIL_TO_REPLY, reply("kept", thread, new File("/no/such/file.png")));
        assertEquals("Sending failed.", toast());
        ChatRoomActivity room = openRoom(id);
        assertEquals("kept", ((EditText) room.findViewById(R.id.message_write)).getText().toString());

        assertEquals(TYPE_WAIT_REPLY, reply("kept", thread, null));
        // Sending on a thread already waiting keeps it waiting, toasts that the message was
        // already sent, and leaves "kept" as the stored last message.
        assertEquals(TYPE_WAIT_REPLY, reply("again", thread, null));
        assertEquals("This message was already sent.", toast());
        assertEquals("kept", getLastMessage(id).message);

        // Thread 5555 exists only in the local database; replying on it is expected to end in
        // TYPE_DELETED.
        addMessage(5555, 77, "from a thread the server does not know", 1);
        assertEquals(TYPE_DELETED, reply("nobody", getMessageThread(5555), null));

        // A one-day block (86400000 ms) makes the send fail and shows a dialog naming the block's
        // end.
        server.block("b@example.com", System.currentTimeMillis() + 86400000L);
        assertEquals(TYPE_FAIL_TO_REPLY, reply("blocked", thread, null));
        assertTrue(dialogText().startsWith("You are blocked until"));
    }

    /** What ChatRoomActivity.sendReply does: mark the thread sending, send, let SendCallback answer. */
    private static int reply(String text, MessageThread thread, File image) {
        ChatRoomActivity.SendCallback callback = new ChatRoomActivity.SendCallback(text, thread);
        // The thread starts in TYPE_TRY_TO_SENDING, as sendReply leaves it, so the returned state
        // shows where SendCallback moved it.
        markThreadAs(thread.thread_id, TYPE_TRY_TO_SENDING);
        // Each listener feeds SendCallback first and then completes call's own callback, so the
        // callback's write is done when call returns.
        call((ok, err) -> new ReplyRequest(text, thread).setImageFile(image).execute(response -> {
            callback.onResponse(response);
            ok.onResponse((JSONObject) response);
        }, error -> {
            callback.onErrorResponse(error);
            err.onErrorResponse(error);
        }));
        return getMessageThread(thread.thread_id).last_type;
    }

    static File photo() throws Exception {
        // Always the same file in the cache dir, rewritten on each call; it is 40 px wide, which
        // GalleryTest checks after uploading it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
