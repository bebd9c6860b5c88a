package net.valrivio.sail.onechat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.ui.BitmapUtil;
import net.valrivio.sail.ui.FileUploader;

/**
 * Media helpers of the chat: shrinking a picked image, uploading a file, and measuring an image.
 */
public class MediaUtils {
	/**
	 * Decodes the image with its EXIF rotation, shrinks it so that no side is over maxSide, and
	 * writes it as a JPEG to the cache directory, lowering the quality in steps of 10 (not below 40)
	 * while the file is over maxBytes. Throws IOException when the image cannot be read.
	 */
	public static File compressImage(File src, int maxBytes, int maxSide, int jpegQuality) throws IOException {
		Bitmap bitmap = BitmapUtil.decodeSampledBitmap(src, maxSide);
		if (bitmap == null) {
			throw new IOException("cannot decode " + src);
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width > maxSide || height > maxSide) {
			float scale = maxSide / (float) Math.max(width, height);
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
			if (scaled != bitmap) {
				bitmap.recycle();
				bitmap = scaled;
			}
		}

		File out = new File(GlobalApplication.getCacheDirectory(), "oc" + System.currentTimeMillis() + ".jpg");
		int quality = jpegQuality;
		while (true) {
			OutputStream fos = new FileOutputStream(out, false);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			} finally {
				fos.close();
			}
			if (out.length() <= maxBytes || quality <= 40) break;
			quality -= 10;
		}
		bitmap.recycle();

		Logger2.log("compressImage " + src.length() / 1024 + "k -> " + out.length() / 1024 + "k, q" + quality);
		return out;
	}

	/**
	 * Uploads the file under the prefix with ui.FileUploader and returns its public URL, or null when
	 * the upload fails. Blocks; call it off the main thread.
	 */
	public static String uploadWithPrefix(File file, String prefix) {
		return FileUploader.uploadUserFile(file, prefix);
	}

	/**
	 * Returns "<width>x<height>" as PostImageView.setImageSizeString reads it, e.g. "720x540".
	 * An unreadable image gives "0x0".
	 */
	public static String getImageSizeString(File file) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Reads only the dimensions and allocates no pixels.
		o.inJustDecodeBounds = true;
		try {
			InputStream is = new FileInputStream(file);
			try {
				BitmapFactory.decodeStream(is, null, o);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return "0x0";
		}
		return Math.max(o.outWidth, 0) + "x" + Math.max(o.outHeight, 0);
	}
}
