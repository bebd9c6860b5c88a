/*
 * Shows the device's image folders from the media store and returns the path of the image the user
 * picks inside one of them. On creation it checks read-storage permission and requests it if
 * missing. Once the permission is held, a background thread fills the folders list through
 * queryFolders, and the UI thread then binds that list with FolderAdapter. Tapping a folder opens
 * ImagePickerGridActivity for that bucket id. An OK result from the grid is passed on as this
 * activity's own result under the "image_path" extra, and a denied permission finishes the
 * activity.
 */
package net.valrivio.sail.activity.gallery;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.activity.BaseActivity;

/**
 * Gallery-like 이미지 선택창을 제공한다.
 */
public class ImagePickerActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    /**
     * Request code sent with requestPermissions and matched in onRequestPermissionsResult; it
     * differs from REQUEST_CODE_PICK (2610), which is used for the grid activity.
     */
    private static final int ON_REQUEST_PERMISSIONS_RESULT = 2611;

    /**
     * One row of the folder list: a media-store bucket with its display name, its image count, and
     * the path and id of its most recently modified image, which serves as the thumbnail. count
     * stays 0 until the per-bucket query sets it.
     */
    private static class FolderItem {
        private long thumbnailId;
        private String thumbnailPath;
        private String name;
        private int count = 0;
        /**
         * Media-store bucket id handed to the grid activity unchanged; the synthetic all-images
         * entry uses Long.MIN_VALUE.
         */
        private long bucketId;

        public FolderItem(String folderName, long bucketId) {
            name = folderName;
            this.bucketId = bucketId;
        }
    }

    /**
     * Child views of a row, kept as the row's tag so that findViewById runs only when a row is
     * inflated, not each time a recycled row is rebound.
     */
    private static class ViewHolder {
        public ImageView thumbnail;
        public TextView folderName;
        public TextView itemCount;
        public FolderItem folder;
    }

    /**
     * Adapter over the list reference passed to its constructor; showFolderList passes the
     * activity's folders list, which is complete before the adapter is created.
     */
    private class FolderAdapter extends BaseAdapter {
        private DisplayImageOptions displayOptions;
        private Context context;
        private List<FolderItem> items;
        private LayoutInflater inflater;
        private ImageLoader imageLoader;

        public FolderAdapter(Context context, List<FolderItem> items) {
            this.context = context;
            this.items = items;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = ImageLoader.getInstance();
            // Thumbnails decode as RGB_565 (2 bytes per pixel instead of 4), are cached in memory,
            // fade in over 300 ms and are rotated according to their EXIF orientation.
            displayOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300)).considerExifParams(true).build();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id; onItemClick looks the folder up by position, so the
            // id is not needed.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View view;
            // A new row is inflated only when the list has no recycled view to offer; otherwise
            // the holder is read back from the recycled view's tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.image_picker_list_item, parent, false);
                viewHolder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail_image);
                viewHolder.folderName = (TextView) view.findViewById(R.id.image_folder_name);
                viewHolder.itemCount = (TextView) view.findViewById(R.id.subitem_count);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            final FolderItem item = items.get(position);
            viewHolder.folder = item;
            viewHolder.folderName.setText(item.name);
            viewHolder.itemCount.setText("(" + item.count + ")");

            Logger2.log("item.thumbnailPath " + item.thumbnailPath);

            // Rows are recycled, so any pending load for the folder the row showed before is
            // cancelled and the old bitmap is cleared; otherwise a late load could paint another
            // folder's thumbnail here.
            imageLoader.cancelDisplayTask(viewHolder.thumbnail);
            viewHolder.thumbnail.setImageBitmap(null);
            imageLoader.displayImage("file://" + item.thumbnailPath, viewHolder.thumbnail, displayOptions);

            return view;
        }
    }

    /**
     * 화면에 보여줄 이미지 폴더 목록.
     */
    private final ArrayList<FolderItem> folders = new ArrayList<>();

    /**
     * Picker를 열기 위해서 필요한 권한이 있는지 확인하고 없으면 요청한다.
     * 이미 권한이 있으면, 바로 {@link #loadFolders()}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_picker);

        // With the permission already held, loading starts at once. Otherwise loading waits until
        // onRequestPermissionsResult reports the grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission is already available
            loadFolders();
        } else {
            // Permission is missing and must be requested.
            requestStoragePermission();
        }
    }

    /**
     * {@code ON_REQUEST_PERMISSIONS_RESULT}에 대한 응답으로 권한요청된 퍼미션이 승인된 경우 바로 {@link #loadFolders()}를 호출한다.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for other request codes are ignored. Only one permission is requested, so only
        // grantResults[0] is checked; an empty result array is treated as a denial and closes the
        // picker.
        if (ON_REQUEST_PERMISSIONS_RESULT == requestCode) {
            // Request for storage permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted.
                loadFolders();
            } else {
                // Permission request was denied.
                finish();
            }
        }
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ON_REQUEST_PERMISSIONS_RESULT);
    }

    /**
     * 이미지 폴더 리스트를 별도 스레드에서 로딩하고, 완료되면 UI 스레드에서 보여준다.
     */
    private void loadFolders() {
        // queryFolders runs one media-store query per bucket plus one for all images, so it runs
        // off the main thread. The adapter is bound on the UI thread only after every folder has
        // been added, so it never sees a partly filled list.
        Thread thread = new Thread() {
            public void run() {
                queryFolders();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onFoldersLoaded();
                    }
                });
            }

            private void onFoldersLoaded() {
                showFolderList();
            }
        };

        thread.start();
    }

    /**
     * Called once, after loading finishes: it hides the progress marker and binds the filled
     * folders list to the list view.
     */
    private void showFolderList() {
        findViewById(R.id.marker_progress).setVisibility(View.GONE);

        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(new FolderAdapter(this, folders));
        listView.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FolderAdapter adapter = (FolderAdapter) parent.getAdapter();
        FolderItem item = (FolderItem) adapter.getItem(position);
        // The grid's result returns to onActivityResult under REQUEST_CODE_PICK.
        startActivityForResult(ImagePickerGridActivity.createIntent(item.bucketId), REQUEST_CODE_PICK);
    }

    /**
     * 안드로이드 미디어 디비에 있는 모든 이미지 폴더를 불러와서 정리한다. 이 폴더는 리스트에 표시된다.
     */
    private void queryFolders() {
        // 현재 미디어 디비에 있는 모든 폴더를 이름순으로 불러온다.
        String order = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC";
        // The "DISTINCT " prefix on the first column makes the query return one row per distinct
        // name and bucket id pair, rather than one row per image.
        String[] projection = new String[]{"DISTINCT " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID};

        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, order);
        try {
            // When the cursor is null or empty, folders stays empty and no all-images entry is
            // added either.
            if (cursor != null && cursor.getCount() > 0) {
                int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int keyColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                FolderItem item;
                // fill in images
                String[] items = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
                // For each bucket a second query lists that bucket's images, newest-modified
                // first. The row count becomes the folder's count, and the first row supplies its
                // thumbnail.
                while (cursor.moveToNext()) {
                    String name = cursor.getString(nameColumn);
                    item = new FolderItem(name, cursor.getLong(keyColumn));
                    final String whereClause = MediaStore.Images.Media.BUCKET_ID + "='" + cursor.getString(keyColumn) + "'";

                    Cursor subCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, items, whereClause, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                    try {
                        item.count = subCursor.getCount();
                        if (subCursor != null && subCursor.getCount() > 0) {
                            int dataColumn = subCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            int idColumn = subCursor.getColumnIndex(MediaStore.Images.Media._ID);
                            // Because the rows are sorted by DATE_MODIFIED descending, the first
                            // row is the bucket's most recently modified image.
                            subCursor.moveToFirst();
                            item.thumbnailPath = subCursor.getString(dataColumn);
                            item.thumbnailId = subCursor.getLong(idColumn);
                        }
                    } finally {
                        if (subCursor != null) {
                            subCursor.close();
                        }
                    }
                    // A bucket named "camera", in any letter case, is inserted at the front. The
                    // all-images entry added later at index 0 then pushes it to second place. For
                    // example, buckets Alpha, Camera, Zed in name order end up as All, Camera,
                    // Alpha, Zed.
                    if ("camera".equalsIgnoreCase(name)) {
                        folders.add(0, item);
                    } else
                        folders.add(item);
                }

                // Long.MIN_VALUE 는 전체 이미지를 뜻하는 bucket id
                item = new FolderItem(getString(R.string.image_view_all), Long.MIN_VALUE);
                // The same query without a where clause covers every image, so its count is the
                // total and its thumbnail is the newest-modified image overall.
                Cursor subCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, items, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                try {
                    item.count = subCursor.getCount();
                    if (subCursor != null && subCursor.getCount() > 0) {
                        int dataColumn = subCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        int idColumn = subCursor.getColumnIndex(MediaStore.Images.Media._ID);
                        subCursor.moveToFirst();
                        item.thumbnailPath = subCursor.getString(dataColumn);
                        item.thumbnailId = subCursor.getLong(idColumn);
                    }
                } finally {
                    if (subCursor != null) {
                        subCursor.close();
                    }
                }
                folders.add(0, item); // all photos will be top
            }
        } finally {
            // The outer cursor is closed here even when one of the inner queries throws.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Request code for ImagePickerGridActivity, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK = 2610;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On OK, only the image_path extra is copied into a new intent before this activity
        // finishes. A cancel or any other request code goes to the superclass, and the folder list
        // stays open.
        if (REQUEST_CODE_PICK == requestCode && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("image_path", data.getStringExtra("image_path"));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected String getScreenPath() {
        // Identifies this screen to BaseActivity as "/image_picker"; the grid screen returns
        // "/image_picker/grid".
        return "/image_picker";
    }

}
