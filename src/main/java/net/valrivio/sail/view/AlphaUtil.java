package net.valrivio.sail.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.ImageView;

/**
 * Image alpha across platform versions.
 */
public class AlphaUtil {

	/**
	 * alpha runs from 0 (hidden) to 255 (opaque) and applies to the image only, not the background.
	 * setImageAlpha exists only from API 16; older devices use the deprecated setAlpha(int).
	 */
	@TargetApi(16)
	@SuppressWarnings("deprecation")
	public static void setImageAlpha(ImageView imageView, int alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			imageView.setImageAlpha(alpha);
		} else {
			imageView.setAlpha(alpha);
		}
	}
}
