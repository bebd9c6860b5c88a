/*
 * Shows the images of one media-store bucket, or of all images when the bucket id is
 * Long.MIN_VALUE, in a grid, and returns the path of the chosen one. A background thread fills the
 * images list, and the UI thread then binds it to the grid. Tapping a cell calls showPreview,
 * which covers the grid with a preview overlay and records selectedPath; OK returns that path as
 * "image_path", while back or cancel first closes the overlay. The edit button stores a temporary
 * output path in shared preferences, then starts an external crop activity. onActivityResult reads
 * that path back and previews the cropped file.
 */
package net.valrivio.sail.activity.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.R;
import net.valrivio.sail.Toaster;
import net.valrivio.sail.activity.BaseActivity;
import net.valrivio.sail.ui.DensityUtil;

public class ImagePickerGridActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    /**
     * Request code for the external crop activity, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_IMAGE_EDIT = 12;

    private static class ImageItem {
        private String path;

        public ImageItem(String path, long id) {
            this.path = path;
        }
    }

    /**
     * Grid adapter that builds square ImageViews in code rather than inflating a layout, and loads
     * each file through the image loader passed in.
     */
    private static class ImageGridAdapter extends ArrayAdapter<ImageItem> {
        private final ImageLoader imageLoader;
        private final Random random = new Random();
        private final DisplayImageOptions displayOptions;

        public ImageGridAdapter(Context context, ImageLoader imageLoader, List<ImageItem> items) {
            super(context, 0, items);
            this.imageLoader = imageLoader;
            displayOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300)).considerExifParams(true).build();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                // 90 dp converted to pixels for a square cell. This runs only when a new cell is
                // created; recycled cells keep their size.
                final int imageSize = DensityUtil.dpToPx(getContext(), 90.0F);
                ImageView imageView = new ImageView(getContext());
                imageView.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view = imageView;
            } else {
                view = convertView;
            }

            ImageView imageView = (ImageView) view;
            // Cells are recycled, so any pending load for the previous image is cancelled and the
            // old bitmap is cleared; otherwise a late load could land in the wrong cell.
            imageLoader.cancelDisplayTask(imageView);
            imageView.setImageBitmap(null);
            // levels 200 ~ 254
            int color = Color.rgb(200+random.nextInt(55), 200+random.nextInt(55), 200+random.nextInt(55));
            // The color is drawn anew on every getView call, so a cell that scrolls back into view
            // may get a different placeholder tint behind its image.
            imageView.setBackgroundColor(color);

            final ImageItem item = getItem(position);
            imageLoader.displayImage("file://" + item.path, imageView, displayOptions);

            return view;
        }
    }

    /** 어느 폴더에서 왔는지 보여준다. 이에 따라서 보여줄 이미지가 달라진다 */
    private long bucketId;
    private GridView gridView;
    private View previewLayout;
    private ImageView previewImage;
    private ProgressBar loadingProgress;
    /**
     * Set only by showPreview, to either an original image or a cropped temp file. It is null
     * until the first preview, and OK returns whatever it holds at that moment.
     */
    private String selectedPath;
    /**
     * Filled by the loader thread before the adapter is created on the UI thread.
     */
    private final ArrayList<ImageItem> images = new ArrayList<>();
    /**
     * Preferences named "image_picker" that hold the temp crop file path from the edit click until
     * onActivityResult reads it; that method reads the path back from here, not from a field.
     */
    private SharedPreferences prefs;
    private ImageLoader imageLoader;
    
    /**
     * Builds the intent from the application context, so no caller activity is needed. The
     * "BUCKET_ID" key must match the one read in onCreate.
     */
    public static Intent createIntent(long bucketId) {
        return new Intent(GlobalApplication.appContext, ImagePickerGridActivity.class).putExtra("BUCKET_ID", bucketId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_picker_grid_layout);
        // A missing extra gives 0, which loadImages treats as an ordinary bucket id; only
        // Long.MIN_VALUE selects all images.
        bucketId = getIntent().getLongExtra("BUCKET_ID", 0);

        gridView = (GridView) findViewById(R.id.gridview);
        previewLayout = findViewById(R.id.preview_layout);
        previewImage = (ImageView) findViewById(R.id.preview_image);
        loadingProgress = (ProgressBar) findViewById(R.id.loading);
        imageLoader = ImageLoader.getInstance();
        prefs = GlobalApplication.appContext.getSharedPreferences("image_picker", Context.MODE_PRIVATE);
        // With pauseOnScroll false and pauseOnFling true, image loading pauses during a fling but
        // continues during a slow touch scroll.
        gridView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, true));
        previewLayout.setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                loadImages();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindGridAdapter();
                    }
                });
            }
        }.start();

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through onBackPressed, so an open preview is closed before the
                // screen itself is left.
                onBackPressed();
            }
        });
        Button okButton = (Button) findViewById(R.id.ok);
        okButton.setText(R.string.attach);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // selectedPath is whichever path showPreview recorded last: the tapped image or
                // the cropped temp file.
                intent.putExtra("image_path", selectedPath);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        View editButton = findViewById(R.id.edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new file name is created on each press; temp files from earlier presses stay
                // in the cache directory.
                final File imageFile = createTempCropFile();

                prefs
                        .edit()
                        .putString("temp_crop_file", imageFile.getAbsolutePath())
                        .apply(); // output 경로를 미리 저장해 둔다.

                //Android 자체 Media Gallery로 부터 사진을 선택하는 경우 InputUri도 intent에 실어줌
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(
                        Uri.fromFile(new File(selectedPath)),
                        "image/*"
                );

                // These extras ask the crop activity to scale, skip face detection and write its
                // output to imageFile, which onActivityResult later finds through prefs.
                intent.putExtra("crop", "true");

                intent.putExtra("scale", true);
                intent.putExtra("noFaceDetection", true);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                startActivityForResult(intent, REQUEST_CODE_IMAGE_EDIT);
            }

            private File createTempCropFile() {
                // The name is "temp_" followed by the current millisecond time and ".jpg", for
                // example temp_123456.jpg.
                String cropFileName = String.format("%s_%s.jpg", "temp", System.currentTimeMillis() + "");
                File cropFile = new File(getExternalCacheDir().getAbsolutePath(), cropFileName);
                // The parent is the external cache directory; it is created if it does not yet
                // exist, so the crop app has somewhere to write.
                if (!cropFile.getParentFile().exists()) {
                    cropFile.getParentFile().mkdirs();
                }
                return cropFile;
            }
        });
        // crop을 처리할 수 있는 앱이 없으면 편집 버튼을 숨긴다.
        Intent test = new Intent("com.android.camera.action.CROP");
        test.setType("image/*");
        // The probe uses the same action and image type as the edit intent. When no activity
        // resolves it with MATCH_DEFAULT_ONLY, the edit button is hidden so that it cannot start
        // an intent no app handles.
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(test, PackageManager.MATCH_DEFAULT_ONLY);
        if(matches == null || matches.isEmpty()){
            editButton.setVisibility(View.GONE);
        }
    }

    private void bindGridAdapter() {
        gridView.setAdapter(new ImageGridAdapter(this, imageLoader, images));
        gridView.setOnItemClickListener(this);
    }

    /** preview를 띄워놓은 상태에서는 이미지 선택 화면으로 돌아갈 수 있도록 한다. */
    @Override
    public void onBackPressed() {
        // While the preview is visible, back reverses showPreview by hiding the overlay and
        // re-enabling the grid. selectedPath keeps its last value.
        if(previewLayout.getVisibility() == View.VISIBLE){
            previewLayout.setVisibility(View.GONE);
            gridView.setEnabled(true);
        }else
            super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageGridAdapter adapter = (ImageGridAdapter) parent.getAdapter();
        ImageItem imageItem = adapter.getItem(position);
        showPreview(imageItem.path);
    }

    private void loadImages() {
        // 선택된 폴더(Long.MIN_VALUE 이면 전체)의 이미지를 최근 추가된 순으로 불러온다.
        String[] items = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        String whereClause = null;
        // Long.MIN_VALUE matches the all-images entry built by ImagePickerActivity and leaves the
        // query unfiltered; any other value, including the default 0, filters by bucket.
        if (bucketId != Long.MIN_VALUE) {
            whereClause = MediaStore.Images.Media.BUCKET_ID + "='" + bucketId + "'";
        }
        // Images are sorted by DATE_ADDED, newest first, while the folder thumbnails use
        // DATE_MODIFIED, so the first cell may not be the image shown as the folder's thumbnail.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, items, whereClause, null, MediaStore.Images.Media.DATE_ADDED + " desc ");
        try {
            // On a null or empty cursor images stays empty, yet bindGridAdapter still runs and
            // shows an empty grid.
            if (cursor == null || cursor.getCount() <= 0)
                return;

            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            ImageItem item;
            while (cursor.moveToNext()) {
                item = new ImageItem(cursor.getString(dataColumn), cursor.getLong(idColumn));
                images.add(item);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_IMAGE_EDIT){
            // The fallback name is used when no path was stored. Unless a file by that name
            // exists, this case goes to the toast branch.
            final File tempCropFile = new File(prefs.getString("temp_crop_file", "/not_available_file#123"));
            if(!tempCropFile.exists()){
                Toaster.show("\ud3b8\uc9d1\ub41c \uc774\ubbf8\uc9c0\ub97c \ubd88\ub7ec\uc624\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.");
            }else{
                showPreview(tempCropFile.getAbsolutePath());
            }
        }else{
            // A cancelled crop, or any other request code, goes to the superclass; the preview
            // still shows the original image.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showPreview(String imagePath) {
        // The grid is disabled while the overlay is up, so taps behind it do not start another
        // preview; onBackPressed re-enables it.
        gridView.setEnabled(false);
        previewLayout.setVisibility(View.VISIBLE);
        imageLoader.cancelDisplayTask(previewImage);
        previewImage.setImageBitmap(null);

        // Unlike the grid thumbnails, the preview decodes at full ARGB_8888 (4 bytes per pixel)
        // and is not kept in the memory cache.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(false)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .considerExifParams(true).build();
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the image header, giving outWidth and outHeight for
            // the log line without decoding pixels. Any exception here is ignored, and the display
            // below still runs.
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(imagePath);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            Logger2.log(imagePath + "= w:" + o.outWidth + ", h:," + o.outHeight);
        } catch (Exception e) { //NOSONAR
        }
        // The progress bar is shown in the onLoadingStarted callback and hidden in each of the other
        // three.
        imageLoader.displayImage("file://" + imagePath, previewImage, displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                loadingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                loadingProgress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                loadingProgress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                loadingProgress.setVisibility(View.GONE);
            }
        });

        // selectedPath is recorded as soon as loading starts, whether or not the load later
        // succeeds.
        selectedPath = imagePath;
    }

    @Override
    protected String getScreenPath() {
        // Identifies this screen to BaseActivity as "/image_picker/grid".
        return "/image_picker/grid";
    }
}
