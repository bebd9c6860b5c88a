/*
 * Stores a string URL per caller-chosen key in its own preferences file; a null URL removes the
 * key, so getImage then returns null.
 */
package net.valrivio.sail.config;

public class ImageCache extends BasePrefs {
    protected ImageCache() {
        super("net.valrivio.sail.image");
    }

    public static ImageCache getInstance() {
        return BasePrefs.getOrCreate(ImageCache.class);
    }

    public void setImage(String key, String url) {
        if (url == null) remove(key);
        else putString(key, url);
    }

    public String getImage(String key) {
        return getString(key, null);
    }
}
