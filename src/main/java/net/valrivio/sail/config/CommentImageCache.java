/*
 * Maps an image file's absolute path to a stored string, and the path plus "_size" to a matching
 * size string. putImage and removeImage write or drop both keys together, so the two getters
 * return values from the same put.
 */
package net.valrivio.sail.config;

import java.io.File;

public class CommentImageCache extends BasePrefs {
    public static CommentImageCache getInstance() {
        return BasePrefs.getOrCreate(CommentImageCache.class);
    }

    protected CommentImageCache() {
        super("comment_image_cache");
    }

    public String getImagePath(File image) {
        String path = image.getAbsolutePath();
        return getString(path, null);
    }

    public String getImageSize(File image) {
        String path = image.getAbsolutePath();
        return getString(path + "_size", null);
    }

    public void removeImage(File remove) {
        String path = remove.getAbsolutePath();
        remove(path);
        remove(path + "_size");
    }

    public void putImage(File path, String val, String size) {
        String p = path.getAbsolutePath();
        putString(p, val);
        putString(p + "_size", size);
    }
}
