/*
 * Decodes an image file at a reduced power-of-two sample size, rotates it upright from its EXIF
 * orientation tag, and writes bitmaps out as timestamped JPEG files. decodeSampledBitmap opens the
 * file three times: first for bounds only, then for pixels, then through ExifInterface for the
 * orientation.
 */
package net.valrivio.sail.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.valrivio.sail.Logger2;

public class BitmapUtil {
	public static Bitmap decodeSampledBitmap(File file, int requiredSize) {

		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Bounds-only decoding fills outWidth and outHeight without allocating pixels, so the
			// scale can be chosen before the real decode.
			o.inJustDecodeBounds = true;
			FileInputStream is = new FileInputStream(file);
			BitmapFactory.decodeStream(is, null, o);
			is.close();

			// Find the correct scale value.
			int scale = 1;
			int tmpWidth = o.outWidth;
			int tmpHeight = o.outHeight;

			// Halving continues while both halves stay at or above requiredSize; for example,
			// 4000x3000 with requiredSize 700 goes to 2000x1500, then 1000x750, then stops because
			// 375 < 700, giving scale 4.
			while (tmpWidth / 2 >= requiredSize && tmpHeight / 2 >= requiredSize) {
				tmpWidth /= 2;
				tmpHeight /= 2;
				scale *= 2;
			}
			Logger2.log(file.getName() + " w:" + o.outWidth +", h:" + o.outHeight + ", scale:" +  scale + ", ow:" + tmpWidth + ", oh:" + tmpHeight);

			// Decode with inSampledSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			is = new FileInputStream(file);
			Bitmap bmp = BitmapFactory.decodeStream(is, null, o2);
			is.close();

			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			// Only the 90, 180 and 270 degree values add a rotation; any other non-normal value,
			// such as a flip, still produces a copy through an identity matrix.
			if(orientation != ExifInterface.ORIENTATION_NORMAL) {

				Matrix matrix = new Matrix();
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.postRotate(90);
						break;

					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.postRotate(180);
						break;

					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.postRotate(270);
						break;

					default:
						break;
				}
				bmp = Bitmap.createBitmap(bmp, 0, 0,
						bmp.getWidth(),
						bmp.getHeight(),
						matrix, true);

			}

			return bmp;
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	public static File saveBitmap(File outDir, Bitmap bitmap) throws IOException {
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		Date date = new Date();
		String time = s.format(date);

		// Names have one-second resolution, so two saves within the same second target the same
		// file, and the second save overwrites it.
		File file = new File(outDir, "sail" + time + ".jpg");
		file.createNewFile();

		OutputStream fos = new FileOutputStream(file, false);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
		fos.flush();
		fos.close();

		return file;
	}
}
