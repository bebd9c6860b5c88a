/*
 * Converts density-independent pixels to device pixels using the display metrics, truncating any
 * fraction toward zero.
 */
package net.valrivio.sail.ui;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtil {
	/**
	 * dp to px
	 */
	
	public static int dpToPx(Context ctx, float dpValue) {
		
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
				ctx.getResources().getDisplayMetrics());
		
	}
}
