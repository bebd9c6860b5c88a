/*
 * Shows one image full screen in a ZoomImageView on a black background. The image is either a
 * Bitmap passed as the "bitmap" extra or one loaded from the "url" extra through the application's
 * image loader. start builds an intent carrying only the URL and launches it from the current
 * activity. While a URL loads, a cancelable progress dialog is shown, and both the loader listener
 * and onDestroy dismiss it.
 */
package net.valrivio.sail.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.view.ZoomImageView;

/**
 * 전체화면으로 이미지를 보여준다.
 */
public class ImageViewActivity extends BaseActivity {

    ZoomImageView imageView;
    private ProgressDialog progressDialog;

    /**
     * 전체화면으로 이미지를 보여주기 위해 activity 를 실행해준다.
     *
     * @param imageUrl 이미지 URL
     */
    public static void start(String imageUrl) {
        // The intent is built on the application context but started from the current activity, so
        // it does not need a new-task flag.
        Intent intent = new Intent(GlobalApplication.appContext, ImageViewActivity.class);
        intent.putExtra("url", imageUrl);
        GlobalApplication.currentActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageView = new ZoomImageView(getApplicationContext());
        imageView.setBackgroundColor(Color.BLACK);
        setContentView(imageView);


        Intent intent = getIntent();
        // A bitmap extra takes precedence, and the URL is only read when it is absent.
        Bitmap bitmap = (Bitmap) intent.getExtras().get("bitmap");
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            final String imageUrl = intent.getStringExtra("url");
            // With neither extra, the screen stays an empty black view.
            if (imageUrl != null) {
                // The user can cancel the dialog. Otherwise it is dismissed when loading fails,
                // completes or is cancelled, or when the screen is destroyed first.
                progressDialog = ProgressDialog.show(ImageViewActivity.this, null, "Loading...");
                progressDialog.setCancelable(true);
                GlobalApplication.getImageLoader().displayImage(imageUrl, imageView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        progressDialog.dismiss();
                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progressDialog.dismiss();
                    }
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        progressDialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Null-checked because the dialog exists only when a URL was being loaded.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected String getScreenPath() {
        return "/image_view";
    }

}
