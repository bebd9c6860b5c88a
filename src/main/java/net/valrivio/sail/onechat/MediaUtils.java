package net.valrivio.sail.onechat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.ui.BitmapUtil;

import org.json.JSONObject;

/**
 * Media helpers of the chat: shrinking a picked image, uploading a file, and measuring an image.
 *
 * Upload: POST {base}/upload?prefix=<prefix>&name=<file name>, the raw file bytes as the body
 * (Content-Type image/jpeg for .jpg, audio/3gpp for .3gp, else application/octet-stream), with
 * the chat's OC header. The answer is JSON {"result":"ok","url":<public url>}; the url must then
 * answer GET (and HEAD, for the cached-upload check) with the file. {base} is the system property
 * "sail.server" when set, else UPLOAD_SERVER.
 */
public class MediaUtils {
	private static final String UPLOAD_SERVER = "https://upload.service.example";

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
	 * Uploads the file and returns its public URL, or null when the upload fails. Blocks; call it
	 * off the main thread.
	 */
	public static String uploadWithPrefix(File file, String prefix) {
		HttpURLConnection con = null;
		try {
			String base = System.getProperty("sail.server");
			if (TextUtils.isEmpty(base)) {
				base = UPLOAD_SERVER;
			}
			URL url = new URL(base + "/upload?prefix=" + URLEncoder.encode(prefix, "UTF-8")
					+ "&name=" + URLEncoder.encode(file.getName(), "UTF-8"));

			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setFixedLengthStreamingMode((int) file.length());
			con.setRequestProperty("Content-Type", getContentType(file));
			con.setRequestProperty("OC", UserPrefs.getInstance().getEncUuidForOc());

			OutputStream os = con.getOutputStream();
			InputStream is = new FileInputStream(file);
			try {
				copy(is, os);
			} finally {
				is.close();
				os.close();
			}

			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger2.log("upload failed: " + con.getResponseCode());
				return null;
			}

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = con.getInputStream();
			try {
				copy(in, body);
			} finally {
				in.close();
			}
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			String contentUrl = json.optString("url");
			if (!"ok".equals(json.optString("result")) || TextUtils.isEmpty(contentUrl)) {
				return null;
			}
			return contentUrl;
		} catch (Exception e) {
			Logger2.logError(e);
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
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

	private static String getContentType(File file) {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
		if (name.endsWith(".3gp")) return "audio/3gpp";
		return "application/octet-stream";
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4 * 1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
