// Stand-in for the IGAWorks Adpopcorn SDK's image loader (com.igaworks.adpopcorn.cores.common.ImageLoader):
// downloads an image off the main thread and sets it on the view.
package com.igaworks.adpopcorn.cores.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageLoader {
    public interface Listener {
        void onLoaded(Bitmap bitmap);
    }

    /** width and height 0 keep the image's own size. */
    public static void load(Context context, final String url, final ImageView view, final int width, final int height,
                            final Listener listener) {
        if (url == null || url.length() == 0) return;
        new Thread(() -> {
            Bitmap bmp = null;
            try (InputStream in = new URL(url).openStream()) {
                bmp = BitmapFactory.decodeStream(in);
                if (bmp != null && width > 0 && height > 0) bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
            } catch (Exception e) {
                // no image
            }
            final Bitmap result = bmp;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null && view != null) view.setImageBitmap(result);
                if (listener != null) listener.onLoaded(result);
            });
        }).start();
    }
}
