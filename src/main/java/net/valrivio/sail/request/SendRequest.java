/*
 * Sends a new message to /send with the writer's delivery settings and, if a file is given, an
 * uploaded image. The upload runs in onBeforeExecute, so its URL becomes a parameter just before
 * sending. processResponse then copies that URL into the reply.
 */
package net.valrivio.sail.request;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.data.ChatRoomUtil;
import net.valrivio.sail.data.WriteSetting;
import net.valrivio.sail.config.ImageCache;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.BitmapUtil;
import net.valrivio.sail.ui.FileUploader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends messages.
 */
public class SendRequest extends PathRequest {

    private String imageUrl;
    private File imageFile;

    @Override
    protected JSONObject parseResponse(JSONObject jsonObject) {
        return processResponse(jsonObject);
    }

    /**
     * Only non-default settings are sent: to_man only when false, to_peer and to_same_area only
     * when true, and ship_type only when nonzero. A verified phone number is added too.
     */
    public SendRequest(String message, WriteSetting settings, File imageFile) {
        putParam("m", message);
        if (!settings.to_man) {
            putParam("to_man", "" + settings.to_man);
        }
        if (settings.to_peer) {
            putParam("to_peer", "" + settings.to_peer);
        }
        if (settings.to_same_area) {
            putParam("to_same_area", "" + settings.to_same_area);
        }
        if (settings.ship_type != 0) {
            putParam("ship_type", "" + settings.ship_type);
        }
        this.imageFile = imageFile;

        if (UserPrefs.getInstance().isPhoneVerified()) {
            putParam("phone", UserPrefs.getInstance().getVerifiedPhoneNumber());
        }
    }

    @Override
    protected void onBeforeExecute() throws IOException, JSONException {
        super.onBeforeExecute();
        if (imageFile == null) {
            return;
        }

        // A failed upload throws, so the send stops instead of posting a message without its
        // image.
        final String url = uploadImage(imageFile);
        if (url == null) {
            throw new NullPointerException("Image url is null");
        }

        putParam("url", url);
        imageUrl = url;
    }

    /**
     * Returns an uploaded URL for the file, reusing the one cached under its absolute path while
     * ChatRoomUtil reports it exists. Otherwise the stale entry is cleared before uploading, and
     * it stays cleared if the upload returns null.
     */
    public static String uploadImage(File imageFile) throws IOException {
        if (imageFile == null) {
            throw new NullPointerException("Image file is null");
        }

        String originalPath = imageFile.getAbsolutePath();
        String cachedUrl = ImageCache.getInstance().getImage(originalPath);
        if (ChatRoomUtil.isUrlExisting(cachedUrl)) {
            return cachedUrl;
        }
        ImageCache.getInstance().setImage(originalPath, null);

        File imageToUpload = imageFile;
        long originalLen = imageToUpload.length();
        // resize if needed
        if (originalLen > 300 * 1024) {
            // Files over 307200 bytes are decoded downsampled with size 400 and saved again. For
            // example, a 500 KB photo saved as 80 KB sends the 80 KB copy, while a result no
            // smaller keeps the original.
            File tmpDir = GlobalApplication.getCacheDirectory();

            // resize
            Bitmap out = BitmapUtil.decodeSampledBitmap(imageToUpload, 400);
            File reduced = BitmapUtil.saveBitmap(tmpDir, out);
            if (reduced.length() < originalLen) {
                imageToUpload = reduced;
            }

            out.recycle();
        }

        Logger2.log("image original size: " + (originalLen / 1024) + "k, final size: " +
                imageToUpload.length() / 1024 + "k"
        );
        final String url = FileUploader.uploadUserFile(imageToUpload);
        if (url == null) {
            return null;
        }

        ImageCache.getInstance().setImage(originalPath, url);
        return url;
    }

    @Override
    protected JSONObject processResponse(JSONObject resp) {
        // Set only when an image was uploaded, so callers can read its URL from the reply.
        if (imageUrl != null) {
            try {
                resp.put("url", imageUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resp;
    }

    @Override
    protected String getPath() {
        return "/send";
    }
}
