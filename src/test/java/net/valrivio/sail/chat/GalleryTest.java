/*
 * Checks the image picker against a fake media store, and the full-screen photo viewer. Media is
 * registered under MediaStore's authority and answers every query from one in-memory images table,
 * so the picker reads exactly the rows a test adds. The picker lists folders, hands the chosen
 * folder to a grid activity, and passes the grid's chosen path back as its own result. The viewer
 * test uploads photo(), opens it from a chat row, and closes a second viewer whose image never
 * loads.
 */
package net.valrivio.sail.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import net.valrivio.sail.R;
import net.valrivio.sail.activity.*;
import net.valrivio.sail.activity.gallery.*;
import net.valrivio.sail.data.MessageThread;
import net.valrivio.sail.ui.FileUploader;
import net.valrivio.sail.view.ZoomImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

public class GalleryTest extends ChatTestBase {

    /** The device's media store: one table of images. */
    public static class Media extends ContentProvider {
        /**
         * An in-memory database (null path), so every provider instance starts empty and nothing
         * is written to disk.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            // Column names follow the media store's, so the picker's projection and selection work
            // on this table unchanged.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id INTEGER, bucket_display_name, _data, date_modified, date_added)");
            return true;
        }
        /**
         * The Uri is ignored: every media query reads the one images table, with the caller's
         * projection, selection and order passed to SQLite.
         */
        @Override public Cursor query(Uri u, String[] projection, String where, String[] args, String order) {
            return db.query("images", projection, where, args, null, null, order);
        }
        void add(long bucket, String folder, String path, long time) {
            // A null _id lets SQLite assign the row id; date_modified and date_added both get the
            // same time.
            db.execSQL("INSERT INTO images VALUES (null, ?, ?, ?, ?, ?)", new Object[]{bucket, folder, path, time, time});
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickerListsFoldersThenPreviewsAndReturnsTheChosenImage() {
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        media.add(2, "Trips", "/sdcard/t1.jpg", 10);
        media.add(2, "Trips", "/sdcard/t2.jpg", 20);
        media.add(3, "Art", "/sdcard/a1.jpg", 30);
        media.add(1, "Camera", "/sdcard/c1.jpg", 5);
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
        String[] asked = shadowOf(picker).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        // Answers the permission request by hand with a granted result (0 is PERMISSION_GRANTED).
        picker.onRequestPermissionsResult(2611, asked, new int[]{0});
        ListView folders = picker.findViewById(android.R.id.list);
        waitFor(() -> folders.getAdapter() != null);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            View row = folders.getAdapter().getView(i, null, folders);
            shown.append(((TextView) row.findViewById(R.id.image_folder_name)).getText())
                    .append(((TextView) row.findViewById(R.id.subitem_count)).getText()).append(' ');
        }
        // "All images" counts all four rows; each folder row counts its bucket's images: 1 in
        // Camera, 1 in Art, 2 in Trips.
        assertEquals("All images(4) Camera(1) Art(1) Trips(2) ", shown.toString());

        // Position 3 is the Trips row.
        folders.performItemClick(null, 3, 3);
        Intent gridIntent = shadowOf(picker).getNextStartedActivity();
        ImagePickerGridActivity grid = Robolectric.buildActivity(ImagePickerGridActivity.class, gridIntent).setup().get();
        GridView images = grid.findViewById(R.id.gridview);
        waitFor(() -> images.getAdapter() != null);
        assertEquals(2, images.getAdapter().getCount());
        assertEquals(View.GONE, grid.findViewById(R.id.edit).getVisibility());
        // Item 0 is t2.jpg: of Trips' two images it has the later time, 20 against 10, so the grid
        // is expected newest first.
        images.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.preview_layout).getVisibility());
        grid.findViewById(R.id.ok).performClick();
        Intent picked = shadowOf(grid).getResultIntent();
        assertEquals("/sdcard/t2.jpg", picked.getStringExtra("image_path"));

        // Handing the grid's result to the picker makes it finish with the same image_path.
        shadowOf(picker).receiveResult(gridIntent, Activity.RESULT_OK, picked);
        assertTrue(picker.isFinishing());
        assertEquals("/sdcard/t2.jpg", shadowOf(picker).getResultIntent().getStringExtra("image_path"));
    }

    @Test
    public void photoInAChatOpensTheFullScreenViewer() throws Exception {
        MessageThread thread = receivedThread("hello");
        String url = FileUploader.uploadUserFile(ChatRoomTest.photo());
        addMessage(thread.thread_id, thread.to_id, "{\"url\":\"" + url + "\",\"message\":\"the sea\"}", thread.last_time + 1);
        ChatRoomActivity room = openRoom(thread.thread_id);
        assertEquals("the sea", rowText(room, 1));
        ListView list = room.findViewById(android.R.id.list);
        // Adapter position 2 is the photo message: the header is at 0 and "hello" at 1.
        list.getAdapter().getView(2, null, list).findViewById(R.id.main_image).performClick();
        Intent viewer = shadowOf(room).getNextStartedActivity();
        assertEquals(url, viewer.getStringExtra("url"));
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, viewer).setup().get();
        ZoomImageView image = (ZoomImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> image.getDrawable() != null);
        // The drawable is the uploaded 40x30 PNG, so its intrinsic width is 40.
        assertEquals(40, image.getDrawable().getIntrinsicWidth());

        // Closed while its image still loads, the viewer takes its loading dialog with it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket listens on a free loopback port but never accepts or answers, so this
            // image request stays pending while the viewer is torn down.
            Intent slow = new Intent(viewer).putExtra("url", "http://127.0.0.1:" + silent.getLocalPort() + "/sea.png");
            ActivityController<ImageViewActivity> closing = Robolectric.buildActivity(ImageViewActivity.class, slow).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            closing.pause().stop().destroy();
            assertFalse(loading.isShowing());
        }
    }
}
