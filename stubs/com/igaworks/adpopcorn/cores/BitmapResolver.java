// Stand-in for the IGAWorks Adpopcorn SDK's bundled image loader (com.igaworks.adpopcorn.cores.BitmapResolver):
// reads an image packed on the class path; null when it is not there.
package com.igaworks.adpopcorn.cores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapResolver {
    public static Bitmap loadAsset(Context context, String path) {
        try (InputStream in = BitmapResolver.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
